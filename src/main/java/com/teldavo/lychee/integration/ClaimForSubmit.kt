/*
 * Claims an entry for submission, or returns null if the entry or its batch source product no
 * longer exists.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.data.CollectionRepository

internal suspend fun SystemImportActivity.claimForSubmit(
    id: String,
    expectedDigest: String
): ImportEntry? {
    val entry = repository.entry(id) ?: return null
    val currentSource = CollectionRepository(this)
        .products(batchId)
        .firstOrNull { it.id == entry.draft.source.sourceProductId }
        ?: return null
    // Rebuilds the draft from current source data before the digest-checked claim.
    repository.draftFor(currentSource)
    return repository.beginSubmit(id, expectedDigest)
}
