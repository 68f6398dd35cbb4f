/*
 * An immutable snapshot of a run's connection, its run and pause flags, status text and counters,
 * replaced by copy.
 */
package com.teldavo.lychee.automation

data class CollectionState(
    val connected: Boolean = false,
    val running: Boolean = false,
    val paused: Boolean = false,
    val stage: String = "等待开始",
    val message: String = "请先开启盒马水果采集无障碍服务",
    val runId: String = "",
    val collected: Int = 0,
    val pending: Int = 0,
    val duplicates: Int = 0,
    val pages: Int = 0,
    val exportStatus: String = "",
)
