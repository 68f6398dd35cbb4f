package com.teldavo.lychee.automation

import android.os.Looper
import android.view.View
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.teldavo.lychee.MainActivity
import com.teldavo.lychee.stubs.HemaStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Runs started from the 采集 tab, with the service driving the Hema stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class CollectionTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var service: CollectionService
    private lateinit var hema: HemaStandIn
    private val state get() = CollectionStore.state.value

    @Before
    fun connectAndConsent() {
        service = Robolectric.setupService(CollectionService::class.java)
        // onServiceConnected is not public and is called by reflection, as in
        // CollectionServiceTest.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        val catalogue = listOf(HemaStandIn.Product("妃子笑荔枝 500g", "29.9", "盒"), HemaStandIn.Product("海南香蕉 1kg", "12.9", "份"))
        hema = HemaStandIn(service, catalogue, "北京市朝阳区望京街道", "盒马鲜生望京店").also { it.install() }
        // The consent toggle is ticked before any test presses 开始采集; scrolling first brings it
        // onto the 800dp screen.
        val consent = hasText("我确认由本人操作", substring = true)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(consent)
        compose.onNode(isToggleable() and consent).performClick()
    }

    @After
    fun resetStore() = CollectionStore.update { CollectionState() }

    @Test
    fun runReadsTheContextSearchesAndEndsWhereTheFruitCheckStops() {
        compose.onNodeWithText("开始采集").performClick()
        // The click sets running before the looper is idled and hides the floating panel for the
        // run.
        assertTrue(state.running)
        assertEquals(View.GONE, service.panel!!.visibility)
        idleUntil { !state.running }
        assertEquals(listOf("荔枝"), hema.searches)
        assertEquals(HemaStandIn.Page.RESULTS, hema.page)
        // HemaProductParser cannot initialise (hidden strings), so the first card's fruit check ends
        // the run; a later use of the class in the same class loader fails with NoClassDefFoundError.
        assertEquals("需处理", state.stage)
        assertTrue(state.message, Regex("采集异常：(ExceptionInInitializerError|NoClassDefFoundError)；本轮配送站后复核未完成.*").matches(state.message))
        // The run is stored although it ended in 需处理, under the generic station label and with the
        // store's status and message.
        val run = compose.activity.repository.runs().single()
        assertEquals(state.runId, run.id)
        assertEquals("当前盒马配送站", run.point)
        assertEquals("需处理" to state.message, run.status to run.message)
        assertEquals("本批次已保存，可在结果页导出 Excel", state.exportStatus)
        // One search on the service, matching hema.searches, means no search followed the failure.
        assertEquals(1, service.searches)
        // The panel comes back once the run ends.
        assertEquals(View.VISIBLE, service.panel!!.visibility)
    }

    @Test
    fun pauseHoldsTheRunAndStopEndsIt() {
        compose.onNodeWithText("开始采集").performClick()
        compose.onNodeWithText("暂停").performClick()
        idleUntil { hema.page == HemaStandIn.Page.HOME }
        // Twenty seconds of fake time pass while paused, and no search may happen in them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(state.running && state.paused)
        assertEquals(emptyList<String>(), hema.searches)
        compose.onNodeWithText("停止并保存").performClick()
        idleUntil { !state.running }
        // Stopping saves and ends the run with stage 已停止 and brings the start button back.
        assertEquals("已停止" to "用户停止", state.stage to state.message)
        compose.onNodeWithText("开始采集").assertExists()
    }
}
