/*
 * One immutable log record; details defaults to an empty string.
 */
package com.teldavo.lychee.diagnostic

data class LogEntry(
    val id: Long,
    val timestamp: String,
    val level: String,
    val tag: String,
    val message: String,
    val details: String = "",
)
