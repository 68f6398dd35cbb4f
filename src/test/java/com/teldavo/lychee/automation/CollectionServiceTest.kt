package com.teldavo.lychee.automation

import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.teldavo.lychee.data.CollectionRepository
import com.teldavo.lychee.model.RunConfig
import com.teldavo.lychee.stubs.HemaStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class CollectionServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val catalogue = listOf(
        HemaStandIn.Product("妃子笑荔枝 500g", "29.9", "盒", listOf("产地" to "广东")),
        HemaStandIn.Product("桂味荔枝 1kg", "45.8", "份"),
        HemaStandIn.Product("海南香蕉 1kg", "12.9", "份"),
    )
    private lateinit var service: CollectionService

    @Before
    fun connect() {
        service = Robolectric.setupService(CollectionService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
    }

    private val state get() = CollectionStore.state.value

    /** Runs the main looper on the fake clock until done, letting database threads finish. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(2_000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
        throw AssertionError("timed out: $state")
    }

    private fun hema(station: String = "盒马鲜生望京店") =
        HemaStandIn(service, catalogue, "北京市朝阳区望京街道", station).also { it.install() }

    @Test
    fun connectingMarksTheServiceConnectedAndShowsThePanel() {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(state.connected)
        assertTrue(CollectionStore.service === service)
        val panel = service.panel!!
        assertTrue(panel.isAttachedToWindow)
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun startIsRefusedWithoutHemaOrOnALockedScreen() {
        assertFalse(service.start(RunConfig()))
        assertEquals("请先在手机安装并登录盒马", state.message)
        hema()
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertFalse(service.start(RunConfig()))
        assertEquals("请保持手机解锁并亮屏", state.message)
        assertFalse(state.running)
    }

    @Test
    fun runReadsTheContextSearchesAndEndsWhereTheFruitCheckStops() {
        val hema = hema()
        assertTrue(service.start(RunConfig(point = "望京", keywords = listOf("荔枝"))))
        assertTrue(state.running)
        assertEquals(View.GONE, service.panel!!.visibility)
        idleUntil { !state.running }
        assertEquals(listOf("荔枝"), hema.searches)
        assertEquals(HemaStandIn.Page.RESULTS, hema.page)
        // HemaProductParser cannot initialise (hidden strings), so the first card's fruit check ends
        // the run; a later use of the class in the same class loader fails with NoClassDefFoundError.
        assertEquals("需处理", state.stage)
        assertTrue(state.message, Regex("采集异常：(ExceptionInInitializerError|NoClassDefFoundError)；本轮配送站后复核未完成.*").matches(state.message))
        val run = CollectionRepository(context).runs().single()
        assertEquals(state.runId, run.id)
        assertEquals("望京", run.point)
        assertEquals("需处理" to state.message, run.status to run.message)
        assertEquals("本批次已保存，可在结果页导出 Excel", state.exportStatus)
        assertEquals(1, service.searches)
        assertEquals(View.VISIBLE, service.panel!!.visibility)
    }

    @Test
    fun pauseHoldsTheRunAndStopEndsIt() {
        val hema = hema()
        assertTrue(service.start(RunConfig()))
        service.pause()
        idleUntil { hema.page == HemaStandIn.Page.HOME }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(state.running && state.paused)
        assertEquals(emptyList<String>(), hema.searches)
        service.stop()
        idleUntil { !state.running }
        assertEquals("已停止" to "用户停止", state.stage to state.message)
        assertFalse(state.paused)
    }

    @Test
    fun leavingHemaAPasswordPageOrAManualTapStopsTheRun() {
        // Without a station on the home page the service keeps waiting for the delivery context.
        val hema = hema(station = "")
        fun runUntil(act: () -> Unit): String {
            assertTrue(service.start(RunConfig()))
            idleUntil { state.stage == "读取配送站" && hema.page == HemaStandIn.Page.HOME }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            act()
            idleUntil { !state.running }
            return state.message
        }
        assertEquals("已离开盒马，采集已停止；已采商品保留", runUntil { hema.leaveTo("com.tencent.mm") })
        assertEquals("检测到手动操作盒马，采集已停止；已采商品保留", runUntil { hema.userTap("home_page_titlebar_location_text") })
        assertEquals("当前页面包含密码输入，采集已停止", runUntil { hema.showPasswordPage() })
    }
}
