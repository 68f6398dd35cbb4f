package com.teldavo.lychee.automation

import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.teldavo.lychee.model.RunConfig
import com.teldavo.lychee.stubs.HemaStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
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
    private val catalogue = listOf(HemaStandIn.Product("妃子笑荔枝 500g", "29.9", "盒"))
    private lateinit var service: CollectionService

    @Before
    fun connect() {
        service = Robolectric.setupService(CollectionService::class.java)
        // setupService only creates the service. onServiceConnected is not public, so it is called
        // by reflection, as the system would after binding.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
    }

    /**
     * CollectionStore is shared by every test, so its state is reset to keep one run from leaking
     * into the next.
     */
    @After
    fun resetStore() = CollectionStore.update { CollectionState() }

    private val state get() = CollectionStore.state.value

    private fun hema(station: String = "盒马鲜生望京店") =
        HemaStandIn(service, catalogue, "北京市朝阳区望京街道", station).also { it.install() }

    @Test
    fun connectingMarksTheServiceConnectedAndShowsThePanel() {
        // Idling runs the work posted during connection before the state and panel are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(state.connected)
        assertTrue(CollectionStore.service === service)
        val panel = service.panel!!
        assertTrue(panel.isAttachedToWindow)
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun startIsRefusedWithoutHemaOrOnALockedScreen() {
        // Without Hema the missing-app message comes first; the keyguard check is reached only
        // once Hema is installed.
        assertFalse(service.start(RunConfig()))
        assertEquals("请先在手机安装并登录盒马", state.message)
        hema()
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertFalse(service.start(RunConfig()))
        assertEquals("请保持手机解锁并亮屏", state.message)
        assertFalse(state.running)
    }

    @Test
    fun leavingHemaAPasswordPageOrAManualTapStopsTheRun() {
        // Without a station on the home page the service keeps waiting for the delivery context.
        val hema = hema(station = "")
        fun runUntil(act: () -> Unit): String {
            // Each call starts a fresh run on the same service, so a stopped run must be startable
            // again.
            assertTrue(service.start(RunConfig()))
            // Each disturbance starts from the same place: the run is reading the station on the
            // home page, with 500 ms more of the fake clock gone.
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

/** Runs the main looper on the fake clock until done, letting database threads finish. */
internal fun idleUntil(done: () -> Boolean) {
    // 2,000 rounds of 100 ms cover 200 s of fake clock. The real 2 ms sleep lets database threads
    // progress between rounds.
    repeat(2_000) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(2)
    }
    // The store state is printed so a timeout shows where the run got stuck.
    throw AssertionError("timed out: ${CollectionStore.state.value}")
}
