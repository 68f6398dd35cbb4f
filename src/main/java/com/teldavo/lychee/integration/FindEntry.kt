/*
 * Fetches the repository entry matching the draft's id, which may be null.
 */
package com.teldavo.lychee.integration

internal suspend fun SystemImportActivity.findEntry(draft: ImportDraft): ImportEntry? = repository.entry(draft.id)
