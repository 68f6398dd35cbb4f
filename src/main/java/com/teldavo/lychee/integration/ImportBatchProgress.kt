/*
 * Turns the import entries of one run into a Snapshot of counts, a blocking reason, a phase and
 * the draft ids with digests that may be submitted. evaluate keeps only entries of the run. It
 * sets aside editable supported drafts the user excluded, then uses ImportRules to sort the other
 * supported ones into ready, incomplete, succeeded or failed. The blocking reason and the phase
 * are chosen in a fixed order: in-flight submissions first, then unknown results, then draft
 * content. Nothing is stored between calls, so callers pass the running, login-wait and stop flags
 * every time.
 */
package com.teldavo.lychee.integration

import java.util.Collections

internal object ImportBatchProgress {
    /**
     * 同时给出用户可见的进度口径，以及会被后台实际提交的草稿快照。
     * 存在提交中、结果未知或仅有缺参数条目时，readyPlan 为空。
     */
    data class Snapshot(
        val readyPlan: List<Pair<String, String>>,
        val ready: Int,
        val incomplete: Int,
        val unknown: Int,
        val inFlight: Int,
        val success: Int,
        val failed: Int,
        val remaining: Int,
        val total: Int,
        val supported: Int,
        val excluded: Int,
        val unsupported: Int,
        val blockedReason: BlockedReason?,
        val phase: Phase
    ) {
        /**
         * Success plus remaining stays fixed as drafts succeed: 3 succeeded and 2 left gives 5,
         * and after one more success it is 4 plus 1.
         */
        val target: Int get() = success + remaining
        /**
         * WAITING_LOGIN and PAUSING never qualify, even with a non-empty plan.
         */
        val canStart: Boolean get() = blockedReason == null && readyPlan.isNotEmpty() &&
            phase in setOf(Phase.READY, Phase.PAUSED)
    }

    enum class BlockedReason { NO_BATCH, IN_FLIGHT, UNKNOWN_RESULT, INCOMPLETE }

    /**
     * 当前批次所处的阶段。
     * WAITING_LOGIN 表示已有可提交条目但仍在等待登录；NEEDS_VERIFICATION
     * 表示存在结果未知的条目需要核查，二者都不是可启动的 READY。
     */
    enum class Phase {
        EMPTY,
        READY,
        IMPORTING,
        PAUSING,
        PAUSED,
        WAITING_LOGIN,
        NEEDS_FIELDS,
        NEEDS_VERIFICATION,
        COMPLETED
    }

    /**
     * 只统计 sourceRunId 与 runId 相同的条目。total 与 unsupported
     * 都额外计入批次外的不支持条目数量。
     */
    fun evaluate(
        runId: String,
        entries: List<ImportEntry>,
        excludedIds: Set<String> = emptySet(),
        unsupportedOutsideEntries: Int = 0,
        running: Boolean = false,
        waitingForLogin: Boolean = false,
        stopRequested: Boolean = false
    ): Snapshot {
        require(unsupportedOutsideEntries >= 0) { "不支持条目数量不能为负数" }
        // A blank run id yields an all-zero snapshot blocked as NO_BATCH.
        if (runId.isBlank()) return Snapshot(
            emptyList(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, BlockedReason.NO_BATCH, Phase.EMPTY
        )
        val scoped = entries.filter { it.draft.source.sourceRunId == runId }
        // Duplicate ids in one run throw IllegalArgumentException, because exclusion and the plan
        // are keyed by draft id.
        require(scoped.map { it.draft.id }.distinct().size == scoped.size) {
            "同批次包含重复草稿编号"
        }
        val supportedIds = scoped
            .filter { ImportRules.sourceCategory(it.draft.source) != null }
            .map { it.draft.id }
            .toSet()
        // Only these statuses can be excluded or counted as ready or incomplete; SUCCESS,
        // SUBMITTING and UNKNOWN entries stay selected even when their id is in excludedIds.
        val editable = setOf(ImportStatus.DRAFT, ImportStatus.APPROVED, ImportStatus.FAILED)
        val excluded = scoped.count {
            it.draft.id in supportedIds && it.status in editable && it.draft.id in excludedIds
        }
        val selected = scoped.filterNot {
            it.draft.id in supportedIds && it.status in editable && it.draft.id in excludedIds
        }
        val targets = selected
            .filter { it.draft.id in supportedIds }
        val ready = targets.filter {
            it.status in editable && ImportRules.validate(it.draft).isEmpty()
        }
        val incomplete = targets.count {
            it.status in editable && ImportRules.validate(it.draft).isNotEmpty()
        }
        // Unknown and in-flight are counted over every scoped entry, including unsupported and
        // excluded ones.
        val unknown = scoped.count { it.status == ImportStatus.UNKNOWN }
        val inFlight = scoped.count { it.status == ImportStatus.SUBMITTING }
        val success = targets.count { it.status == ImportStatus.SUCCESS }
        val remaining = targets.count { it.status != ImportStatus.SUCCESS }
        val blocked = when {
            inFlight > 0 -> BlockedReason.IN_FLIGHT
            unknown > 0 -> BlockedReason.UNKNOWN_RESULT
            // INCOMPLETE applies only when nothing is ready: 2 ready and 1 incomplete is not
            // blocked, and the plan holds just the 2.
            ready.isEmpty() && incomplete > 0 -> BlockedReason.INCOMPLETE
            else -> null
        }
        val phase = when {
            // With 1 entry submitting and a stop requested, the phase is PAUSING until that
            // submission settles.
            inFlight > 0 && (stopRequested || waitingForLogin) -> Phase.PAUSING
            inFlight > 0 -> Phase.IMPORTING
            unknown > 0 -> Phase.NEEDS_VERIFICATION
            // At least one success is required, so a run with no supported targets falls through
            // to EMPTY.
            remaining == 0 && success > 0 -> Phase.COMPLETED
            waitingForLogin && ready.isNotEmpty() -> Phase.WAITING_LOGIN
            stopRequested && ready.isNotEmpty() -> Phase.PAUSED
            running && ready.isNotEmpty() -> Phase.IMPORTING
            ready.isNotEmpty() -> Phase.READY
            incomplete > 0 -> Phase.NEEDS_FIELDS
            else -> Phase.EMPTY
        }
        return Snapshot(
            readyPlan = Collections.unmodifiableList(ArrayList(if (blocked == null) {
                ready.map { it.draft.id to ImportRules.digest(it.draft) }
            } else emptyList())),
            ready = ready.size,
            incomplete = incomplete,
            unknown = unknown,
            inFlight = inFlight,
            success = success,
            failed = targets.count { it.status == ImportStatus.FAILED },
            remaining = remaining,
            total = scoped.size + unsupportedOutsideEntries,
            supported = supportedIds.size,
            excluded = excluded,
            unsupported = scoped.size - supportedIds.size + unsupportedOutsideEntries,
            blockedReason = blocked,
            phase = phase
        )
    }
}
