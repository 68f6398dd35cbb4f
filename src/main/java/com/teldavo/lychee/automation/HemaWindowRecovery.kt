/*
 * Turns a stream of policy decisions into a verdict for one attempt that began at startedAt.
 * Leaving the app is reported even after the timeout. Once any non-readable decision is seen,
 * readiness needs the same window with unchanged bounds for 250 ms.
 */
package com.teldavo.lychee.automation

class HemaWindowRecovery(
    private val startedAt: Long,
    private val timeoutMillis: Long = 15_000L,
) {
    init {
        require(timeoutMillis > 0)
    }

    enum class Outcome { READY, WAIT, LEFT_APP, EXPIRED }

    /**
     * Set by any non-readable decision and never cleared, so every later readiness needs the
     * stability wait.
     */
    var obstructed = false
        private set
    private var candidate: HemaWindowPolicy.Observation? = null
    private var stableSince = 0L

    fun observe(decision: HemaWindowPolicy.Decision, now: Long): Outcome {
        if (decision.state == HemaWindowPolicy.State.LEFT_APP) return Outcome.LEFT_APP
        if (now - startedAt >= timeoutMillis) return Outcome.EXPIRED
        val target = decision.target
        if (decision.state == HemaWindowPolicy.State.READABLE && target != null) {
            if (!obstructed) return Outcome.READY
            // After an obstruction, the same window must keep its bounds for a while before it counts as ready.
            val observedCandidate = candidate
            if (observedCandidate != null &&
                observedCandidate.id == target.id &&
                observedCandidate.bounds == target.bounds &&
                now - stableSince >= 250L
            ) {
                return Outcome.READY
            }
            // A different window or changed bounds restarts the 250 ms clock. An unchanged
            // candidate keeps its first start time.
            if (observedCandidate?.id != target.id || observedCandidate.bounds != target.bounds) {
                candidate = target
                stableSince = now
            }
            return Outcome.WAIT
        }
        obstructed = true
        candidate = null
        return Outcome.WAIT
    }
}
