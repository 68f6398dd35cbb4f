package com.teldavo.lychee.automation

import com.teldavo.lychee.automation.AutomaticActionTracker.Verdict
import com.teldavo.lychee.automation.HemaWindowPolicy.Observation
import com.teldavo.lychee.automation.HemaWindowPolicy.Role
import com.teldavo.lychee.automation.HemaWindowPolicy.State
import com.teldavo.lychee.model.HemaRect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HemaWindowRulesTest {
    private val screen = HemaRect(0, 0, 1080, 2400)
    private val hema = Observation(1, HemaWindowPolicy.TARGET, Role.APPLICATION, screen, active = true, focused = true, layer = 1)
    private val keyboard = Observation(2, "ime", Role.INPUT_METHOD, HemaRect(0, 1500, 1080, 2400), layer = 2)

    /**
     * The own package and 120 are the same in every case; only allowInput changes.
     */
    private fun assess(vararg windows: Observation, allowInput: Boolean = false) =
        HemaWindowPolicy.assess(windows.toList(), "com.teldavo.lychee", 120, allowInput).state

    @Test
    fun windowPolicyTellsLeavingObstructionAndReadable() {
        assertEquals(State.READABLE, assess(hema))
        val other = Observation(3, "com.tencent.mm", Role.APPLICATION, screen, focused = true, layer = 3)
        // Hema losing focus and activity while another app holds focus counts as leaving, not as
        // an obstruction.
        assertEquals(State.LEFT_APP, assess(hema.copy(focused = false, active = false), other))
        // A blank owner or zero-height bounds counts as a transition, not as leaving.
        assertEquals(State.TRANSITION, assess(hema.copy(owner = "")))
        assertEquals(State.TRANSITION, assess(hema.copy(bounds = HemaRect(0, 0, 1080, 0))))
        // The keyboard blocks unless the service is typing.
        assertEquals(State.FOREIGN_OBSTRUCTION, assess(hema, keyboard))
        assertEquals(State.READABLE, assess(hema, keyboard, allowInput = true))
        // A system dialog above Hema blocks once wide and tall enough; this app's own overlay never does.
        val dialog = Observation(4, HemaWindowPolicy.SYSTEM_UI, Role.SYSTEM, HemaRect(100, 900, 980, 1400), layer = 5)
        assertEquals(State.SYSTEM_OBSTRUCTION, assess(hema, dialog))
        // The same dialog is readable at 100 px tall (900 to 1000) but blocks at 500 px tall (900
        // to 1400).
        assertEquals(State.READABLE, assess(hema, dialog.copy(bounds = HemaRect(100, 900, 980, 1000))))
        assertEquals(State.READABLE, assess(hema, dialog.copy(owner = "com.teldavo.lychee", role = Role.ACCESSIBILITY_OVERLAY)))
        // The same rectangle owned by another app is a foreign obstruction, not a system one.
        assertEquals(State.FOREIGN_OBSTRUCTION, assess(hema, dialog.copy(owner = "com.example.ads", role = Role.APPLICATION)))
    }

    @Test
    fun recoveryWaitsForAStableWindowAndExpires() {
        val readable = HemaWindowPolicy.Decision(State.READABLE, hema)
        val blocked = HemaWindowPolicy.Decision(State.FOREIGN_OBSTRUCTION, hema)
        // A fresh recovery whose first observation is readable is ready at once.
        assertEquals(HemaWindowRecovery.Outcome.READY, HemaWindowRecovery(0).observe(readable, 10))
        val recovery = HemaWindowRecovery(0)
        // After a block, readable at 200 and 449 still waits and 450 is ready, so the boundary is
        // exactly 450.
        assertEquals(HemaWindowRecovery.Outcome.WAIT, recovery.observe(blocked, 100))
        assertEquals(HemaWindowRecovery.Outcome.WAIT, recovery.observe(readable, 200))
        assertEquals(HemaWindowRecovery.Outcome.WAIT, recovery.observe(readable, 449))
        assertEquals(HemaWindowRecovery.Outcome.READY, recovery.observe(readable, 450))
        // Created at 0, the recovery has expired by 15,000 even though the window is readable.
        assertEquals(HemaWindowRecovery.Outcome.EXPIRED, recovery.observe(readable, 15_000))
        // Leaving the app is reported even after expiry.
        assertEquals(HemaWindowRecovery.Outcome.LEFT_APP, recovery.observe(HemaWindowPolicy.Decision(State.LEFT_APP), 20_000))
    }

    @Test
    fun trackerSeparatesAutomaticFromManualActions() {
        val tracker = AutomaticActionTracker()
        val search = AutomaticActionTracker.Source(1, "com.wudaokou.hippo:id/home_page_titlebar_search_layout", "android.widget.FrameLayout", 40, 180, 1040, 264)
        val other = search.copy(id = "com.wudaokou.hippo:id/home_page_titlebar_location_text")
        tracker.reset(1_000)
        tracker.launchCompleted(2_000)
        val token = tracker.begin(listOf(search), 3_000)
        assertEquals(Verdict.AUTOMATIC, tracker.classify(listOf(search), 3_100, 3_200))
        // A different id is UNEXPECTED; with a blank id the action cannot be told apart, so it is
        // INCONCLUSIVE.
        assertEquals(Verdict.UNEXPECTED, tracker.classify(listOf(other), 3_100, 3_200))
        assertEquals(Verdict.INCONCLUSIVE, tracker.classify(listOf(other.copy(id = "")), 3_100, 3_200))
        // A first time of 1,500, before the launch completed at 2,000, is inconclusive.
        assertEquals(Verdict.INCONCLUSIVE, tracker.classify(listOf(other), 1_500, 3_200))
        // A first time later than the second (3,300 after 3,200) is inconclusive.
        assertEquals(Verdict.INCONCLUSIVE, tracker.classify(listOf(search), 3_300, 3_200))
        tracker.failed(token, 3_500)
        // After failed at 3,500 the source still counts as automatic up to 3,750 but not at 3,751,
        // a 250 ms grace.
        assertEquals(Verdict.AUTOMATIC, tracker.classify(listOf(search), 3_750, 4_000))
        assertEquals(Verdict.INCONCLUSIVE, tracker.classify(listOf(search), 3_751, 4_000))
        // A moved input field still matches by window, id and class.
        val field = search.copy(id = "input_bar_edittext", className = "android.widget.EditText")
        tracker.begin(listOf(field), 5_000, movableInput = true)
        // A movable input matches although its top and bottom moved by 120 px.
        assertEquals(Verdict.AUTOMATIC, tracker.classify(listOf(field.copy(top = 300, bottom = 380)), 5_100, 5_100))
        tracker.settled(6_000)
        // settled at 6,000 closes the automatic window, so the same field at 7,000 is
        // inconclusive.
        assertEquals(Verdict.INCONCLUSIVE, tracker.classify(listOf(field), 7_000, 7_000))
    }
}
