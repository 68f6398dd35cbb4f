/*
 * Holds a one-shot direct start request. consumeWhenReady clears it once the outcome is blocked or
 * ready, while WAIT leaves it pending for later calls.
 */
package com.teldavo.lychee.integration

/**
 * 一次性的直接启动请求：在预填完成且处于空闲前持续返回 WAIT；
 * 被阻塞或满足启动条件时消费掉该请求。
 */
internal class ImportDirectStartGate(requested: Boolean) {
    private var requestPending = requested

    val pending: Boolean get() = requestPending

    fun cancel() {
        requestPending = false
    }

    fun consumeWhenReady(
        onlinePrefillComplete: Boolean,
        idle: Boolean,
        readyCount: Int,
        blocked: Boolean
    ): Decision = when {
        !requestPending -> Decision.NONE
        // Blocking wins even before prefill finishes or while busy, ending the request with
        // NEEDS_ATTENTION.
        blocked -> {
            cancel()
            Decision.NEEDS_ATTENTION
        }
        !onlinePrefillComplete || !idle -> Decision.WAIT
        else -> {
            cancel()
            if (readyCount > 0) Decision.START else Decision.NEEDS_ATTENTION
        }
    }

    enum class Decision { WAIT, START, NEEDS_ATTENTION, NONE }
}
