/*
 * Rebuilds the preview's draft from its batch source product and returns the stored entry,
 * throwing if either one has vanished.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.data.CollectionRepository

internal fun SystemImportActivity.refreshPreviewEntry(preview: ImportDraft): ImportEntry {
    val source = CollectionRepository(this).products(batchId)
        .firstOrNull { it.id == preview.source.sourceProductId }
        ?: error("源商品已不存在，请重新查看预览")
    repository.draftFor(source)
    return repository.entry(preview.id) ?: error("预览草稿已不存在")
}
