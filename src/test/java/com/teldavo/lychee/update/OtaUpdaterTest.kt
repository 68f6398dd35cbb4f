package com.teldavo.lychee.update

import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import com.teldavo.lychee.ui.UpdatePhase
import com.teldavo.lychee.ui.UpdateViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import com.teldavo.lychee.stubs.UpdateServerStandIn

/**
 * Robolectric cannot run the platform's APK signature check as it stands: its SigningInfo shadow
 * hides the signers, the sandbox has no IncFS (a v4 lookup must find no signature) and the JDK
 * refuses the platform's memory-mapped file source. These three shadows restore the device's
 * behaviour, so PackageManager.getPackageArchiveInfo really verifies the v2/v3-signed test APK.
 */
@Implements(SigningInfo::class)
class PlatformSigningInfo

/**
 * Reports every APK as having no v4 signature. The exception type is hidden, so it is built by
 * reflection.
 */
@Implements(className = "android.util.apk.ApkSignatureSchemeV4Verifier", isInAndroidSdk = false)
class NoV4Signature {
    companion object {
        @JvmStatic @Implementation
        fun extractSignature(path: String): android.util.Pair<Any, Any> = throw Class.forName("android.util.apk.SignatureNotFoundException")
            .getConstructor(String::class.java).newInstance("no .idsig for $path") as Exception
    }
}

/**
 * Claiming every descriptor is incremental steers the verifier away from the memory-mapped source
 * the JDK refuses.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ReadFileSource {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: java.io.FileDescriptor): Boolean = true
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformSigningInfo::class, NoV4Signature::class, ReadFileSource::class])
class OtaUpdaterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A fresh key per test. The configuration trusts its public half under id "test-1", the id
     * publish signs with.
     */
    private val manifestKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    /**
     * Downloads are accepted only from these two hosts. "mirror.example" is outside them, which
     * the refusal test relies on.
     */
    private val configuration = UpdateConfiguration(
        manifestUrl = "https://updates.test/api/updates/stable",
        allowedDownloadHosts = setOf("updates.test", "cdn.updates.test"),
        signingKeys = listOf(ManifestPublicKey("test-1", ManifestSignatureAlgorithm.RSA_SHA256, Base64.encodeToString(manifestKey.public.encoded, Base64.NO_WRAP))),
    )
    private val server = UpdateServerStandIn("/api/updates/stable", "cdn.updates.test")
    private val updates get() = File(app.filesDir, "updates")
    // Queues viewModelScope work, so a new view model gets the test updater before its recovery
    // runs; await() runs it without moving virtual time, which would fire the updater's timeouts.
    private val main = StandardTestDispatcher()

    @Before
    fun installedAppSignedWithTheApkKey() {
        // The installed app is given the APK key's certificate, so the update's signer matches the
        // installed one.
        val certificate = apkKeys.getCertificate("apk")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(3, listOf(Signature(certificate.encoded)), listOf(certificate.publicKey), null)
        // Without this permission the updater could not hand the package to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Dispatchers.setMain(main)
    }

    @After
    fun stopServer() {
        Dispatchers.resetMain()
        server.close()
    }

    private fun updater() = OtaUpdater(app, configuration).also {
        val transport = ReflectionHelpers.getField<Any>(it, "transport")
        // Every connection the updater opens goes to the in-process server instead of the network.
        ReflectionHelpers.setField(transport, "openConnection", { uri: URI -> server.connect(uri) })
    }

    /**
     * The updater is swapped right after construction; queued viewModelScope work has not run yet.
     */
    private fun viewModel() = UpdateViewModel(app).also { ReflectionHelpers.setField(it, "updater", updater()) }

    private fun UpdateViewModel.await(phase: UpdatePhase) {
        // Gives up after 3,000 passes of 10 ms (about 30 s) of real time.
        repeat(3000) {
            main.scheduler.runCurrent()
            if (state.value.phase == phase) return
            Thread.sleep(10)
        }
        fail("phase ${state.value.phase}, expected $phase")
    }

    /**
     * Defaults describe a valid release: the right package, published a minute ago, expiring in an
     * hour, with an APK on a trusted host. Version 36 / 0.6.4 matches the built APK.
     */
    private fun publish(
        key: PrivateKey = manifestKey.private,
        packageName: String = app.packageName,
        expires: Long = Instant.now().epochSecond + 3600,
        apkHost: String = "updates.test",
        abis: JSONArray = JSONArray().put("armeabi-v7a"),
        file: ByteArray = apk,
    ) = server.publish(
        "test-1", key, "SHA256withRSA",
        JSONObject().put("packageName", packageName).put("channel", "stable").put("versionCode", 36)
            .put("versionName", "0.6.4").put("minSdk", 26).put("abis", abis)
            .put("releaseNotes", "修复").put("publishedAtEpochSeconds", Instant.now().epochSecond - 60)
            .put("expiresAtEpochSeconds", expires),
        file, "lychee-36.apk", apkHost,
    )

    /**
     * Returns null when the block succeeds, and the message when an UpdateException is thrown. Any
     * other exception propagates.
     */
    private fun refusal(block: suspend () -> Unit): String? = try {
        runBlocking { block() }
        null
    } catch (error: UpdateException) {
        error.message
    }

    @Test
    fun signedNewerReleaseIsFoundDownloadedVerifiedAndHandedToTheInstallerAndSurvivesARestart() {
        val envelope = publish()
        val updater = updater()
        val release = runBlocking { updater.check() }!!
        assertEquals(36L, release.versionCode)
        assertEquals(envelope, release.signedEnvelope)
        val progress = mutableListOf<DownloadProgress>()
        val verified = runBlocking { updater.download(release) { progress += it } }
        assertEquals(apk.size.toLong(), progress.last().downloadedBytes)
        assertTrue(verified.file.readBytes().contentEquals(apk))
        // After download the updates directory holds only the APK and its pending manifest.
        assertEquals(listOf(verified.file.name, "pending-manifest.json"), updates.list()!!.sorted())

        val intent = runBlocking { updater.installationIntent(verified) }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Dropping the last two path segments leaves the FileProvider authority prefix.
        assertEquals("content://com.teldavo.lychee.files", intent.data.toString().substringBeforeLast('/').substringBeforeLast('/'))
        assertEquals(intent.data, intent.clipData!!.getItemAt(0).uri)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A new updater recovers the same verified package from disk.
        assertEquals(verified, runBlocking { updater().restorePending() })
    }

    @Test
    fun manifestsWithBadSignatureOtherPackageExpiredWindowOrUntrustedHostAreRefused() {
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // Each case republishes and replaces the previous manifest, so every check sees only one
        // fault.
        val cases = mapOf(
            { publish(key = other.private) } to "更新清单签名无效",
            { publish(packageName = "com.example.other") } to "更新清单不属于本应用",
            { publish(expires = Instant.now().epochSecond - 1) } to "更新清单已过期或尚未生效",
            { publish(apkHost = "mirror.example") } to "更新下载地址不可信",
        )
        for ((setUp, message) in cases) {
            setUp()
            assertEquals(message, refusal { updater().check() })
        }
    }

    @Test
    fun packageWithoutNativeLibrariesRunsOnAnyAbiAndIsFoundDownloadedAndVerified() {
        // No ABIs listed and no lib/ entry in the package.
        publish(abis = JSONArray(), file = universalApk)
        val updater = updater()
        val release = runBlocking { updater.check() }!!
        assertEquals(emptyList<String>(), release.abis)
        assertTrue(runBlocking { updater.download(release) }.file.readBytes().contentEquals(universalApk))
    }

    @Test
    fun downloadWhoseLengthOrHashDiffersIsRefusedAndLeavesNothingPending() {
        publish()
        val updater = updater()
        val release = runBlocking { updater.check() }!!
        // One byte short trips the size check.
        server.files["/files/lychee-36.apk"] = apk.copyOf(apk.size - 1)
        assertEquals("更新文件大小与清单不匹配", refusal { updater.download(release) })
        // Same length with one byte changed passes the size check but fails the hash.
        server.files["/files/lychee-36.apk"] = apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        assertEquals("更新包完整性校验失败，请重新下载", refusal { updater.download(release) })
        // Neither failed download leaves a file or a pending record behind.
        assertEquals(emptyList<String>(), updates.list()!!.toList())
        assertNull(runBlocking { updater.restorePending() })
        assertFalse(File(updates, "pending-manifest.json").exists())
    }

    @Test
    fun viewModelShowsAFailedCheckAsErrorThenMovesFromCheckingToAvailableToDownloadingToReady() {
        val model = viewModel()
        // Lets startup recovery finish so it cannot overwrite the check's state.
        model.await(UpdatePhase.IDLE)
        model.check()
        // CHECKING and busy are set synchronously, before any queued work runs.
        assertTrue(model.state.value.phase == UpdatePhase.CHECKING && model.state.value.busy)
        model.await(UpdatePhase.IDLE)
        // Nothing is published yet, so the server answers 404.
        assertEquals("更新服务暂不可用（HTTP 404）", model.state.value.message)
        assertTrue(model.state.value.error && !model.state.value.busy)

        publish()
        model.check()
        model.await(UpdatePhase.AVAILABLE)
        assertEquals(36L, model.state.value.release!!.versionCode)
        assertFalse(model.state.value.error)
        model.download()
        assertEquals(UpdatePhase.DOWNLOADING, model.state.value.phase)
        model.await(UpdatePhase.READY)
        assertEquals(apk.size.toLong(), model.state.value.verified!!.file.length())
        assertFalse(model.state.value.busy || model.state.value.error)
    }

    @Test
    fun viewModelShowsEachFailureAsAnErrorThatLeavesEveryActionOpenAndIgnoresRepeatsWhileBusy() {
        fun assertFailed(message: String, model: UpdateViewModel) {
            assertEquals(message, model.state.value.message)
            assertTrue(model.state.value.error && !model.state.value.busy)
        }
        // Restoring at startup fails while another update operation holds the lock.
        val operations = ReflectionHelpers.getStaticField<Mutex>(OtaUpdater::class.java, "operations")
        // Holding the shared lock makes the new model's startup restore fail. The finally block
        // releases it even if await fails.
        assertTrue(operations.tryLock())
        val model = try {
            viewModel().also { it.await(UpdatePhase.IDLE) }
        } finally {
            operations.unlock()
        }
        assertFailed("更新操作正在进行，请稍候", model)
        // With nothing downloaded there is no intent, and the state says why.
        assertNull(runBlocking { model.prepareInstallation() })
        assertFailed("请先下载更新", model)

        publish()
        model.check()
        model.await(UpdatePhase.AVAILABLE)
        server.files["/files/lychee-36.apk"] = apk.copyOf(apk.size - 1)
        model.download()
        // Download and check requests made while a download runs are ignored, so the same Job
        // stays in place.
        val running = ReflectionHelpers.getField<Job>(model, "operation")
        model.download()
        model.check()
        assertSame(running, ReflectionHelpers.getField<Job>(model, "operation"))
        model.await(UpdatePhase.AVAILABLE)
        assertFailed("更新文件大小与清单不匹配", model)
        server.files["/files/lychee-36.apk"] = apk
        model.download()
        model.await(UpdatePhase.READY)

        // A failed install keeps READY so the verified package can be installed again.
        model.installerReturned(cancelled = false, failed = true)
        main.scheduler.runCurrent()
        assertFailed("系统未完成安装，请检查安装权限和可用空间后重试", model)
        assertEquals(UpdatePhase.READY, model.state.value.phase)
    }

    @Test
    fun pendingPackageSurvivesARestartOfTheViewModel() {
        publish()
        val first = viewModel()
        first.await(UpdatePhase.IDLE)
        first.check()
        first.await(UpdatePhase.AVAILABLE)
        first.download()
        first.await(UpdatePhase.READY)
        // A new view model restores READY from the files the first one left.
        val restarted = viewModel()
        restarted.await(UpdatePhase.READY)
        assertEquals(first.state.value.verified, restarted.state.value.verified)
        assertEquals("更新已下载，可继续安装", restarted.state.value.message)
    }

    companion object {
        /**
         * One temporary directory shared by every build in this JVM.
         */
        private val work: File by lazy { Files.createTempDirectory("ota-apk").toFile() }

        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            // The tool's combined output becomes the failure message.
            check(process.waitFor() == 0) { output }
        }

        /** Key store of the key that signs both the installed app and the update APK. */
        val apkKeys: KeyStore by lazy {
            val store = File(work, "apk.p12")
            // keytool comes from the running JDK. The key is valid for two days.
            run(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12",
                "-storepass", "secret", "-alias", "apk", "-keyalg", "RSA", "-dname", "CN=Lychee test", "-validity", "2")
            KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        }

        /** Version 36 of the app: a manifest built by aapt, one native library, signed by apksigner. */
        val apk: ByteArray by lazy { build("lib/armeabi-v7a/libstub.so") }

        /** The same version with no native library. */
        val universalApk: ByteArray by lazy { build(null) }

        private fun build(library: String?): ByteArray {
            // Touching apkKeys makes sure apk.p12 exists before apksigner reads it.
            apkKeys
            val manifest = File(work, "AndroidManifest.xml")
            manifest.writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.teldavo.lychee" """ +
                    """android:versionCode="36" android:versionName="0.6.4"><uses-sdk android:minSdkVersion="26" """ +
                    """android:targetSdkVersion="34"/><application android:hasCode="false"/></manifest>""",
            )
            val base = File(work, "base.apk")
            // Packages the manifest alone; hasCode is false, so no dex is needed.
            run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", base.path)
            val unsigned = File(work, "unsigned.apk")
            ZipFile(base).use { zip ->
                ZipOutputStream(unsigned.outputStream()).use { out ->
                    for (entry in zip.entries()) {
                        // A fresh entry with only its name avoids carrying over sizes recorded for
                        // the source entry.
                        out.putNextEntry(ZipEntry(entry.name))
                        zip.getInputStream(entry).use { it.copyTo(out) }
                    }
                    if (library != null) {
                        out.putNextEntry(ZipEntry(library))
                        // The entry's path under lib/armeabi-v7a is what places a library in the
                        // package; the 64 bytes are never loaded here.
                        out.write(ByteArray(64))
                    }
                }
            }
            // Distinct names let both variants exist side by side in the work directory.
            val signed = File(work, "signed-${library != null}.apk")
            // Minimum SDK 26 matches the manifest, so apksigner emits the v2/v3 signatures the
            // check verifies.
            run("apksigner", "sign", "--ks", File(work, "apk.p12").path, "--ks-pass", "pass:secret", "--min-sdk-version", "26",
                "--out", signed.path, unsigned.path)
            return signed.readBytes()
        }
    }
}
