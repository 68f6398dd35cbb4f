/*
 * Plain record of one run; status and startedAt are unvalidated strings.
 */
package com.teldavo.lychee.model

data class RunInfo(
    val id: String,
    val point: String,
    val startedAt: String,
    val status: String,
    val message: String = "",
    val pages: Int = 0,
    val newOnly: Boolean = false,
    val keywords: List<String> = emptyList()
)
