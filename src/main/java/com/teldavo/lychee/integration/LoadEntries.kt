/*
 * Prepares the batch for display: it recovers interrupted work and rejected responses, drafts
 * included products, sets the pending and unsupported counts on the activity, and returns the
 * included entries.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.data.CollectionRepository

internal class LoadEntries(
    private val activity: SystemImportActivity,
) {
    suspend operator fun invoke(): List<ImportEntry> {
        // Recovery runs before any draft is created.
        activity.repository.recoverInterrupted()
        activity.repository.recoverRejectedResponses()
        val collectionRepository = CollectionRepository(activity)
        val products = collectionRepository.products(activity.batchId)
        activity.pendingCollectionCount = collectionRepository.pending(activity.batchId).size
        val visible = products.filter { activity.included(ImportSource.from(it)) }
        visible.forEach { activity.repository.draftFor(it) }
        // Counts the excluded products; for example, 10 products with 7 visible gives 3.
        activity.unsupportedCount = products.size - visible.size
        return activity.repository.entries(activity.batchId).filter { activity.included(it.draft.source) }
    }
}
