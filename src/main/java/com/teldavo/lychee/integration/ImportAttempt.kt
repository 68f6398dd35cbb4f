/*
 * Holds one immutable import attempt record, which starts as SUBMITTING with an empty finish time,
 * message and evidence.
 */
package com.teldavo.lychee.integration

/**
 * As a data class, equality compares every constructor field, and copy() changes only the fields
 * it is given.
 */
data class ImportAttempt(
    val entryId: String,
    val number: Int,
    val idempotencyKey: String,
    val approvedDigest: String,
    val approvedJson: String,
    val startedAt: String,
    val finishedAt: String = "",
    val status: ImportStatus = ImportStatus.SUBMITTING,
    val message: String = "",
    val evidence: String = ""
)
