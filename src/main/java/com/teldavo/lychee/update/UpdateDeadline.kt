/*
 * Fixes one nanoTime deadline at construction, and each check throws UpdateException once it has
 * passed.
 */
package com.teldavo.lychee.update

/** 将连接与读取超时收敛到同一总截止时间，避免分块下载无限续命。 */
internal class UpdateDeadline(timeoutMillis: Long) {
    private val deadlineNanos = System.nanoTime() + timeoutMillis * 1_000_000L

    fun ensureRemaining() {
        if (System.nanoTime() >= deadlineNanos) {
            throw UpdateException("更新操作超时，请稍后重试")
        }
    }

    fun socketTimeoutMillis(): Int {
        ensureRemaining()
        val remainingMillis = (deadlineNanos - System.nanoTime()) / 1_000_000L
        // Clamped to 1–15000 ms, so 40 s left yields 15000.
        return remainingMillis.coerceIn(1L, 15_000L).toInt()
    }
}
