/*
 * Creates drafts for batch products that have a source category, then returns the batch's entries
 * whose source the activity includes.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.data.CollectionRepository

private class FreshEntries(
    private val activity: SystemImportActivity,
) {
    suspend operator fun invoke(): List<ImportEntry> {
        CollectionRepository(activity).products(activity.batchId)
            .filter { ImportRules.sourceCategory(ImportSource.from(it)) != null }
            .forEach { activity.repository.draftFor(it) }
        // Entries are read again after drafting so that the new drafts are included.
        return activity.repository.entries(activity.batchId).filter { activity.included(it.draft.source) }
    }
}
