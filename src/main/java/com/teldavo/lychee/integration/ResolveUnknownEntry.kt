/*
 * Resolves an unknown entry, passing the saved flag, the evidence and the entry's approved digest
 * to the repository.
 */
package com.teldavo.lychee.integration

internal suspend fun SystemImportActivity.resolveUnknownEntry(entry: ImportEntry, saved: Boolean, evidence: String): ImportEntry? =
    repository.resolveUnknown(entry.draft.id, saved, evidence, entry.approvedDigest)
