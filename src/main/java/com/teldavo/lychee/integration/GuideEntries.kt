/*
 * Returns one entry for each included batch product, in product order, without saving anything.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.data.CollectionRepository

internal class GuideEntries(
    private val activity: SystemImportActivity,
) {
    suspend operator fun invoke(): List<ImportEntry> {
        val entries = activity.repository.entries(activity.batchId)
        // If two entries share a source product id, the later one wins.
        val bySource = entries.associateBy { it.draft.source.sourceProductId }
        return CollectionRepository(activity).products(activity.batchId)
            .filter { activity.included(ImportSource.from(it)) }
            .map { bySource[it.id] ?: ImportEntry(ImportRules.initial(it)) }
    }
}
