/*
 * Classifies a snapshot of windows into one state for the TARGET package: readable, blocked by
 * system UI or another app, mid-transition, or left. assess first judges the foreground
 * application window (focused first, then active), then checks every higher-layer window against
 * the target's bounds. It uses overlaps for input-method windows and obscures for all others. An
 * input-method owner passes as a soft keyboard only when allowInputMethod is set and exactly one
 * target window exists.
 */
package com.teldavo.lychee.automation

import com.teldavo.lychee.model.HemaRect

object HemaWindowPolicy {
    const val TARGET = "com.wudaokou.hippo"
    const val SYSTEM_UI = "com.android.systemui"

    enum class Role { APPLICATION, SYSTEM, INPUT_METHOD, ACCESSIBILITY_OVERLAY, OTHER }
    enum class State { READABLE, SYSTEM_OBSTRUCTION, TRANSITION, FOREIGN_OBSTRUCTION, LEFT_APP }
    data class Observation(
        val id: Int,
        val owner: String,
        val role: Role,
        val bounds: HemaRect,
        val active: Boolean = false,
        val focused: Boolean = false,
        val layer: Int = 0,
    )

    data class Decision(
        val state: State,
        val target: Observation? = null,
        val foreground: String = "",
    )

    fun assess(
        windows: List<Observation>,
        ownPackage: String,
        minimumObstructionHeight: Int,
        allowInputMethod: Boolean = false,
    ): Decision {
        /**
         * A non-positive minimum would let obscures count windows that only touch the target's
         * edge as blockers.
         */
        require(minimumObstructionHeight > 0)
        val applications = windows.filter { it.role == Role.APPLICATION }
        val targets = applications.filter { it.owner == TARGET }
        val inputMethodOwners = windows.filter { it.role == Role.INPUT_METHOD && it.owner.isNotBlank() }
            .mapTo(linkedSetOf()) { it.owner }
        val foreground = applications.firstOrNull { it.focused } ?: applications.firstOrNull { it.active }
        /**
         * A focused or active target wins. Otherwise a target is used only when exactly one TARGET
         * application window exists, so two such windows leave it null.
         */
        val target = foreground?.takeIf { it.owner == TARGET } ?: targets.singleOrNull()
        if (foreground != null && foreground.owner.isBlank()) return Decision(State.TRANSITION)
        if (foreground != null && foreground.owner !in setOf(TARGET, SYSTEM_UI)) {
            // A foreground app from a package that also owns an input-method window is treated as
            // a keyboard rather than as leaving the target app.
            val trustedSoftKeyboard = foreground.owner in inputMethodOwners
            if (!trustedSoftKeyboard) {
                return Decision(State.LEFT_APP, target, foreground.owner)
            }
            if (!allowInputMethod || targets.size != 1) {
                return Decision(State.FOREIGN_OBSTRUCTION, target, foreground.owner)
            }
        }
        if (foreground != null && foreground.owner == SYSTEM_UI) {
            return Decision(State.SYSTEM_OBSTRUCTION, target, foreground.owner)
        }

        if (target == null) {
            // With no target, a tall active or focused system UI window means an obstruction. For
            // example, a height of 800 against a minimum of 400 counts. Anything else is treated
            // as still loading.
            val topSystem = windows.any {
                it.role != Role.INPUT_METHOD && it.owner == SYSTEM_UI && (it.active || it.focused) &&
                    it.bounds.bottom - it.bounds.top >= minimumObstructionHeight
            }
            return Decision(if (topSystem) State.SYSTEM_OBSTRUCTION else State.TRANSITION)
        }
        /**
         * Empty or inverted bounds mean the window has no usable area yet.
         */
        if (target.bounds.right <= target.bounds.left || target.bounds.bottom <= target.bounds.top) {
            return Decision(State.TRANSITION)
        }
        val blockers = windows.filter { candidate ->
            candidate.id != target.id && candidate.layer > target.layer && when (candidate.role) {
                Role.INPUT_METHOD -> !allowInputMethod && overlaps(candidate.bounds, target.bounds)
                else -> {
                    val trustedSoftKeyboard = allowInputMethod && targets.size == 1 &&
                        candidate.role == Role.APPLICATION && candidate.owner in inputMethodOwners
                    !trustedSoftKeyboard &&
                        candidate.owner !in setOf(ownPackage, TARGET) &&
                    obscures(candidate.bounds, target.bounds, minimumObstructionHeight)
                }
            }
        }
        return when {
            // System UI blockers take precedence over foreign ones.
            blockers.any { it.owner == SYSTEM_UI && it.role != Role.INPUT_METHOD } ->
                Decision(State.SYSTEM_OBSTRUCTION, target)
            blockers.isNotEmpty() -> Decision(State.FOREIGN_OBSTRUCTION, target)
            else -> Decision(State.READABLE, target)
        }
    }

    private fun overlaps(first: HemaRect, second: HemaRect): Boolean {
        return minOf(first.right, second.right) > maxOf(first.left, second.left) &&
            minOf(first.bottom, second.bottom) > maxOf(first.top, second.top)
    }

    private fun obscures(candidate: HemaRect, target: HemaRect, minimumHeight: Int): Boolean {
        val width = minOf(candidate.right, target.right) - maxOf(candidate.left, target.left)
        val height = minOf(candidate.bottom, target.bottom) - maxOf(candidate.top, target.top)
        // Example: a target 1000 wide needs more than 250 of shared width. With a minimum of 400,
        // a 300x500 overlap blocks and a 250x500 overlap does not.
        return width > (target.right - target.left) / 4 && height >= minimumHeight
    }
}
