package com.teldavo.lychee.automation

/** Decides whether observed events were caused by tracked automatic actions. */
class AutomaticActionTracker {
    enum class Verdict { AUTOMATIC, UNEXPECTED, INCONCLUSIVE }

    private data class Operation(
        val token: Long,
        val sources: Set<Source>,
        val startedAt: Long,
        var through: Long,
        val deadline: Long,
        val movableInput: Boolean,
    )

    data class Source(
        val windowId: Int,
        val id: String,
        val className: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    )

    private val operations = ArrayDeque<Operation>()
    private var nextToken = 0L
    private var runStartedAt = 0L
    private var launchCompletedAt: Long? = null

    /** Starts a new run and discards operations from a previous one. */
    fun reset(now: Long = 0) {
        operations.clear()
        runStartedAt = now
        launchCompletedAt = null
    }

    /**
     * Marks the end of launch-only work. Events at or before this time are classified as
     * inconclusive.
     */
    fun launchCompleted(now: Long) {
        require(now >= runStartedAt)
        launchCompletedAt = now
    }

    fun begin(
        sources: Collection<Source>,
        now: Long,
        movableInput: Boolean = false,
    ): Long {
        require(sources.isNotEmpty())
        val token = ++nextToken
        val earlyWindowMs = 15_000L
        operations += Operation(
            token = token,
            sources = sources.toSet(),
            startedAt = now,
            through = now + earlyWindowMs,
            deadline = now + earlyWindowMs,
            movableInput = movableInput,
        )
        // Only the newest 64 operations are kept; an event from an evicted one finds no match and
        // can be classed unexpected.
        while (operations.size > 64) operations.removeFirst()
        return token
    }

    fun settled(now: Long) {
        // minOf only ever shortens the automatic window, to 250 ms after now. Deadline is
        // untouched, so later matches within 15 s become inconclusive.
        operations.forEach { it.through = minOf(it.through, now + 250) }
    }

    fun failed(token: Long, now: Long) {
        operations.firstOrNull { it.token == token }?.let { it.through = minOf(it.through, now + 250) }
    }

    /**
     * An event matching a live operation is automatic; one matching only ended operations is
     * inconclusive. An event with an identifiable source and no matching operation is unexpected.
     */
    fun classify(
        sources: Collection<Source>,
        eventAt: Long,
        observedAt: Long,
    ): Verdict {
        // A nonpositive time, or one later than when the event was observed, cannot be placed
        // against operations.
        if (sources.isEmpty() || eventAt <= 0L || eventAt > observedAt) {
            return Verdict.INCONCLUSIVE
        }
        if (eventAt < runStartedAt) return Verdict.INCONCLUSIVE
        launchCompletedAt?.let { if (eventAt <= it) return Verdict.INCONCLUSIVE }
        val matches = operations.filter { operation ->
            eventAt <= operation.deadline &&
                operation.startedAt <= eventAt &&
                sources.any { source -> operation.sources.any { matches(source, it, operation.movableInput) } }
        }
        return when {
            // An operation matches from startedAt to deadline; only the span up to through counts
            // as automatic.
            matches.any { eventAt <= it.through } -> Verdict.AUTOMATIC
            matches.isNotEmpty() -> Verdict.INCONCLUSIVE
            // Only the first source's id decides whether an unmatched event is identifiable.
            sources.first().id.isBlank() -> Verdict.INCONCLUSIVE
            else -> Verdict.UNEXPECTED
        }
    }

    /**
     * Ids compare after the last ":id/", so "name" equals "pkg:id/name"; an actual windowId of -1
     * or a blank class name matches any.
     */
    private fun matches(expected: Source, actual: Source, movableInput: Boolean): Boolean {
        if (expected == actual) return true
        if (!movableInput || actual.id.isBlank()) return false
        // Movable inputs may change coordinates, so match them by window, resource id and class.
        return (expected.windowId == actual.windowId || actual.windowId == -1) &&
            expected.id.substringAfterLast(":id/") == actual.id.substringAfterLast(":id/") &&
            (expected.className == actual.className || actual.className.isBlank())
    }
}
