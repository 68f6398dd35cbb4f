/*
 * Wraps a draft with its review status, approval record, attempt count and last result.
 */
package com.teldavo.lychee.integration

/**
 * A new entry starts as DRAFT with zero attempts.
 */
data class ImportEntry(
    val draft: ImportDraft,
    val status: ImportStatus = ImportStatus.DRAFT,
    val approvedDigest: String = "",
    val approvedAt: String = "",
    val attempts: Int = 0,
    val lastMessage: String = "",
    val lastEvidence: String = "",
    val approvedJson: String = ""
)
