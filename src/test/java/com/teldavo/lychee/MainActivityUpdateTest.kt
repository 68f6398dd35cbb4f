package com.teldavo.lychee

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.teldavo.lychee.stubs.UpdateServerStandIn
import com.teldavo.lychee.ui.UpdateViewModel
import com.teldavo.lychee.update.ManifestPublicKey
import com.teldavo.lychee.update.ManifestSignatureAlgorithm
import com.teldavo.lychee.update.NoV4Signature
import com.teldavo.lychee.update.OtaUpdater
import com.teldavo.lychee.update.OtaUpdaterTest
import com.teldavo.lychee.update.PlatformSigningInfo
import com.teldavo.lychee.update.ReadFileSource
import com.teldavo.lychee.update.UpdateConfiguration
import java.net.URI
import java.security.KeyPairGenerator
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The update panel in 设置, with installation wired through MainActivity (see OtaUpdaterTest for the shadows). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformSigningInfo::class, NoV4Signature::class, ReadFileSource::class])
class MainActivityUpdateTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity
    /**
     * Serves the signed manifest at this path and the APK, answering requests the updater sends
     * it.
     */
    private val server = UpdateServerStandIn("/api/updates/stable", "cdn.updates.test")

    @Before
    fun testUpdaterBehindTheActivitysViewModel() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The installed app is given the certificate the test APK is signed with, so the update's
        // signer can match it.
        val certificate = OtaUpdaterTest.apkKeys.getCertificate("apk")
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo(3, listOf(Signature(certificate.encoded)), listOf(certificate.publicKey), null)
        // A fresh key each run: its public half is the trusted key test-1, its private half signs
        // the manifest published below.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val updater = OtaUpdater(
            activity,
            UpdateConfiguration(
                "https://updates.test/api/updates/stable", setOf("updates.test", "cdn.updates.test"),
                listOf(ManifestPublicKey("test-1", ManifestSignatureAlgorithm.RSA_SHA256, Base64.encodeToString(key.public.encoded, Base64.NO_WRAP))),
            ),
        )
        // Replacing openConnection routes every request of the updater to server instead of the
        // network.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(updater, "transport"), "openConnection", { uri: URI -> server.connect(uri) })
        // The activity's view model then drives this updater, so the settings panel uses it.
        ReflectionHelpers.setField(ViewModelProvider(activity)[UpdateViewModel::class.java], "updater", updater)
        val now = Instant.now().epochSecond
        // now - 60 to now + 3600 keeps the manifest inside the verifier's published ≤ now <
        // expires window.
        server.publish(
            "test-1", key.private, "SHA256withRSA",
            JSONObject().put("packageName", activity.packageName).put("channel", "stable").put("versionCode", 36)
                .put("versionName", "0.6.4").put("minSdk", 26).put("abis", JSONArray().put("armeabi-v7a"))
                .put("releaseNotes", "修复").put("publishedAtEpochSeconds", now - 60).put("expiresAtEpochSeconds", now + 3600),
            OtaUpdaterTest.apk, "lychee-36.apk", "updates.test",
        )
    }

    @After
    fun stopServer() = server.close()

    private fun shows(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        // Each button appears only after the previous step finishes, so this waits up to 60 s for
        // it.
        compose.waitUntil(60_000) { shows(text) }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        // The click goes through the button's semantics, wherever the list left it on the small screen.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun settingsTabChecksDownloadsAsksForInstallPermissionAndOpensTheInstaller() {
        // Install permission starts denied, so installing first goes through the settings screen.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        compose.onNodeWithText("设置").performClick()
        // The panel is the list's last item: a lazy list composes it only once scrolled to.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("检查更新"))
        click("检查更新")
        click("下载更新")
        click("安装更新")
        compose.waitUntil(10_000) { shows("请允许本应用安装更新，返回后继续") }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // Drains the duplicate record so the next result start is the installer's.
        shadowOf(activity).nextStartedActivityForResult // the same start, as Robolectric also records it

        // Allowed in settings; back in the app, onResume continues with the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Passing through STARTED back to RESUMED runs onResume as returning from settings does.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(60_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val installer = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        compose.waitUntil(10_000) { shows("请先在系统页面完成或取消安装。") }

        // Cancelling keeps the downloaded package, so 安装更新 is offered again.
        shadowOf(activity).receiveResult(installer, Activity.RESULT_CANCELED, null)
        compose.waitUntil(10_000) { shows("已取消安装，更新包保留，可稍后继续") }
        compose.onNodeWithText("安装更新").assertExists()
    }
}
