/*
 * Checks for, downloads and verifies an app update, then builds the intent that installs it. Each
 * public suspend call runs through operation, which takes a Mutex shared by every instance in the
 * process, applies a clamped timeout, moves the work to the IO dispatcher and turns failures into
 * UpdateException or cancellation. check fetches and verifies a signed manifest, and download
 * re-verifies it and streams the APK into a .part file. The APK is then checked, renamed to a name
 * built from its version code and hash, and its signed envelope is kept in an AtomicFile.
 * restorePending rebuilds that result after a restart, and installationIntent re-checks the file
 * before handing it to the installer.
 */
package com.teldavo.lychee.update

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.AtomicFile
import androidx.core.content.FileProvider
import com.teldavo.lychee.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class OtaUpdater(
    context: Context,
    private val configuration: UpdateConfiguration,
) {
    /**
     * Only the application context is kept, so the instance holds no reference to the Context the
     * caller passed.
     */
    private val context = context.applicationContext
    private val manifests = ManifestVerifier(configuration, context.packageName)
    private val apks = ApkVerifier(this.context)
    /**
     * The onConnection callback stores each HttpURLConnection the transport opens, so cancel and
     * the cleanup in operation can disconnect it.
     */
    private val transport = UpdateHttpTransport(
        userAgent = UpdateHttpIdentity.userAgent(BuildConfig.VERSION_NAME),
        onConnection = { connection = it },
    )
    /**
     * Marked Volatile because cancel may read it from a thread other than the IO thread that sets
     * it.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Set by operation to the Job of the running call and cleared in its finally block; cancel
     * reads it.
     */
    @Volatile private var operationJob: Job? = null

    /**
     * Redirects are limited to the manifest's own host and the body to 65,536 bytes. A release
     * whose versionCode is not above the installed one gives null, so with 41 installed, a release
     * of 41 returns null.
     */
    suspend fun check(): UpdateRelease? = operation(configuration.checkTimeoutMillis) {
        val manifestUrl = configuredManifestUri()
        val buffer = ByteArrayOutputStream()
        transport.transfer(
            start = manifestUrl,
            allowedHosts = setOf(manifestUrl.host),
            deadline = UpdateDeadline(configuration.checkTimeoutMillis),
            byteLimit = 65_536L,
            expectedBytes = null,
        ) { bytes, length -> buffer.write(bytes, 0, length.toInt()) }
        val release = manifests.verify(buffer.toByteArray(), Instant.now().epochSecond)
        if (release.versionCode <= apks.installedVersion()) return@operation null
        ensureDeviceSupports(release)
        release
    }

    /**
     * The outer timeout allows 90,000 ms more than the transfer deadline, so 900,000 becomes
     * 990,000, which is still under operation's 1,200,000 cap.
     */
    suspend fun download(
        release: UpdateRelease,
        onProgress: (DownloadProgress) -> Unit = {},
    ): VerifiedUpdate = operation(configuration.downloadTimeoutMillis + 90_000) {
        configuredManifestUri()
        // Re-verifying the signed envelope and requiring an equal result rejects a release object
        // whose fields no longer match what was signed.
        val authenticated = authenticate(release)
        if (authenticated.versionCode <= apks.installedVersion()) {
            throw UpdateException("该版本已安装或较旧，不能降级安装")
        }
        ensureDeviceSupports(authenticated)
        ensureFolder()
        // A 16 MiB margin means a 50 MiB APK needs at least 66 MiB of usable space.
        val spaceMargin = 16L * 1024 * 1024
        if (folder.usableSpace < authenticated.sizeBytes + spaceMargin) {
            throw UpdateException("存储空间不足，请清理后再下载")
        }
        // With no keep set, only leftover .part files are removed and existing APKs stay.
        removeStaleFiles()
        // A random name keeps separate attempts from writing into the same partial file.
        val temporary = File(folder, "${UUID.randomUUID()}.part")
        var target: File? = null
        try {
            var downloaded = 0L
            var lastProgressTime = 0L
            onProgress(DownloadProgress(0, authenticated.sizeBytes))
            temporary.outputStream().use { output ->
                transport.transfer(
                    start = UpdateUrlPolicy.validate(authenticated.apkUrl, configuration.allowedDownloadHosts),
                    allowedHosts = configuration.allowedDownloadHosts,
                    deadline = UpdateDeadline(configuration.downloadTimeoutMillis),
                    byteLimit = authenticated.sizeBytes,
                    expectedBytes = authenticated.sizeBytes,
                ) { bytes, length ->
                    output.write(bytes, 0, length.toInt())
                    downloaded += length
                    val now = System.nanoTime()
                    // Progress is reported at most once per 200 ms, plus once more when the byte
                    // count reaches sizeBytes, so the caller always sees completion.
                    if (now - lastProgressTime >= 200_000_000 ||
                        downloaded == authenticated.sizeBytes
                    ) {
                        onProgress(DownloadProgress(downloaded, authenticated.sizeBytes))
                        lastProgressTime = now
                    }
                }
                // Syncing the descriptor puts the bytes on disk before the APK is verified and
                // renamed.
                output.fd.sync()
            }
            apks.verify(temporary, authenticated)
            // The release is authenticated once more right before the file is committed under its
            // final name.
            authenticate(authenticated)
            val final = fileFor(authenticated)
            target = final
            // An existing file under the final name is deleted first, and a failed delete aborts
            // the download.
            if (final.exists() && !final.delete()) {
                throw UpdateException("无法替换本机更新缓存")
            }
            if (!temporary.renameTo(final)) {
                throw UpdateException("无法保存已校验的更新包")
            }
            // The envelope is saved only after the rename, so a pending record never points at a
            // file that is not yet in place.
            savePending(authenticated.signedEnvelope)
            // After a successful save, every other APK in the folder is deleted.
            removeStaleFiles(keepApks = setOf(final.name))
            VerifiedUpdate(authenticated, final)
        } catch (error: Exception) {
            temporary.delete()
            target?.delete()
            throw error
        }
    }

    /**
     * This call passes requireConfiguration = false, so operation does not reject a missing
     * configuration. The check inside the try then throws, and the catch clears the pending state
     * and returns null.
     */
    suspend fun restorePending(): VerifiedUpdate? = operation(100_000, requireConfiguration = false) {
        if (!folder.isDirectory) return@operation null
        removeStaleFiles()
        // Either the manifest or its .bak backup counts as a pending record; with neither, every
        // cached APK is removed.
        if (!pending.baseFile.exists() && !File(folder, PENDING_BACKUP).exists()) {
            removeStaleFiles(keepApks = emptySet())
            return@operation null
        }
        try {
            configuredManifestUri()
            val release = manifests.verify(readPending(), Instant.now().epochSecond)
            if (release.versionCode <= apks.installedVersion()) {
                clearPendingLocked()
                return@operation null
            }
            ensureDeviceSupports(release)
            val file = fileFor(release)
            apks.verify(file, release)
            removeStaleFiles(keepApks = setOf(file.name))
            VerifiedUpdate(release, file)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            clearPendingLocked()
            null
        }
    }

    suspend fun installationIntent(update: VerifiedUpdate): Intent =
        operation(100_000) {
            // The file must resolve canonically to the expected name directly inside the updates
            // folder, so a caller-supplied path elsewhere is refused.
            val file = try {
                val authenticated = authenticate(update.release)
                val verified = fileFor(authenticated).canonicalFile
                if (update.file.canonicalFile != verified || verified.parentFile != folder.canonicalFile) {
                    throw UpdateException("更新包路径不可信，请重新下载")
                }
                apks.verify(verified, authenticated)
                authenticate(authenticated)
                verified
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                clearPendingLocked()
                throw error
            }
        // This check sits outside the try, so a missing install permission throws without clearing
        // the pending update.
        if (!canInstallPackages()) throw UpdateException("请先允许此应用安装更新")
        // The authority string must match a FileProvider declared with that authority, or
        // getUriForFile throws.
        val fileUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file,
        )
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(fileUri, "application/vnd.android.package-archive")
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting clipData as well as data lets the read-permission flag reach the installer for
        // this URI.
        intent.clipData = ClipData.newRawUri("应用更新", fileUri)
        intent
    }

    fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun unknownSourcesIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    )

    fun cancel() {
        // Disconnecting as well as cancelling unblocks a read stuck in socket I/O, which coroutine
        // cancellation alone does not interrupt.
        operationJob?.cancel(CancellationException("用户取消更新"))
        runCatching { connection?.disconnect() }
    }

    fun clearPending() {
        // tryLock fails at once instead of waiting for a running operation.
        if (!operations.tryLock()) throw UpdateException("更新操作正在进行，请先取消")
        try {
            clearPendingLocked()
        } finally {
            operations.unlock()
        }
    }

    /**
     * The timeout is clamped to between 1,000 and 1,200,000 ms, so 500 becomes 1,000 and 2,000,000
     * becomes 1,200,000.
     */
    private suspend fun <T> operation(
        timeoutMillis: Long,
        requireConfiguration: Boolean = true,
        block: suspend () -> T,
    ): T = coroutineScope {
        // The lock is taken before the try, so failing to get it never unlocks a lock that another
        // call holds.
        if (!operations.tryLock()) throw UpdateException("更新操作正在进行，请稍候")
        operationJob = currentCoroutineContext()[Job]
        try {
            try {
                if (requireConfiguration) configuredManifestUri()
                withTimeout(timeoutMillis.coerceIn(1_000, 1_200_000)) {
                    withContext(Dispatchers.IO) { block() }
                }
            } catch (error: TimeoutCancellationException) {
                throw UpdateException("更新操作超时，请稍后重试", error)
            } catch (error: CancellationException) {
                throw error
            } catch (error: UpdateException) {
                throw error
            } catch (error: Exception) {
                // After cancel disconnects the socket, the IO error that results is reported as
                // cancellation rather than as a network failure.
                if (operationJob?.isCancelled == true) {
                    throw CancellationException("更新已取消").apply { initCause(error) }
                }
                throw UpdateException("更新操作失败，请检查网络和存储后重试", error)
            }
        } finally {
            // Always drops the connection the transport registered through onConnection, even when the
            // block ended normally.
            runCatching { connection?.disconnect() }
            connection = null
            operationJob = null
            operations.unlock()
        }
    }

    private fun configuredManifestUri(): URI {
        if (
            configuration.manifestUrl.isBlank() ||
            configuration.signingKeys.isEmpty() ||
            configuration.allowedDownloadHosts.isEmpty()
        ) {
            throw UpdateException("更新服务尚未配置，请联系发布者")
        }
        // maxApkBytes must be between 1 and 536,870,912 bytes, the check timeout between 1 and 120
        // s and the download timeout between 1 and 900 s. Key IDs must not repeat.
        if (
            configuration.maxApkBytes !in 1..536_870_912L ||
            configuration.checkTimeoutMillis !in 1_000..120_000 ||
            configuration.downloadTimeoutMillis !in 1_000..900_000 ||
            configuration.signingKeys.map { it.keyId }.distinct().size !=
            configuration.signingKeys.size
        ) {
            throw UpdateException("更新服务配置无效，请联系发布者")
        }
        return try {
            UpdateUrlPolicy.validate(
                configuration.manifestUrl,
                setOf(URI(configuration.manifestUrl).host ?: error("Missing host")),
            )
        } catch (error: Exception) {
            throw UpdateException("更新地址必须是可信 HTTPS 地址", error)
        }
    }

    private fun authenticate(release: UpdateRelease): UpdateRelease {
        val authenticated = manifests.verify(
            release.signedEnvelope.toByteArray(Charsets.UTF_8),
            Instant.now().epochSecond,
        )
        if (authenticated != release) throw UpdateException("更新信息已变化，请重新检查更新")
        return authenticated
    }

    private fun ensureDeviceSupports(release: UpdateRelease) {
        if (release.minSdk > Build.VERSION.SDK_INT) {
            throw UpdateException("新版本不支持当前 Android 版本")
        }
        // An empty ABI list accepts any device. Otherwise at least one listed ABI must be in
        // SUPPORTED_ABIS.
        if (release.abis.isNotEmpty() && release.abis.none { it in Build.SUPPORTED_ABIS }) {
            throw UpdateException("新版本不支持当前设备的 CPU 架构")
        }
    }

    private fun ensureFolder() {
        if (!folder.isDirectory && !folder.mkdirs()) {
            throw UpdateException("无法创建本机更新目录")
        }
    }

    private val folder: File
        get() = File(context.filesDir, "updates")

    /**
     * Release 42 with hash H maps to 42-H.apk, so different builds with the same versionCode never
     * share a file.
     */
    private fun fileFor(release: UpdateRelease): File =
        File(folder, "${release.versionCode}-${release.sha256}.apk")

    private val pending: AtomicFile
        get() = AtomicFile(File(folder, PENDING_MANIFEST))

    private fun readPending(): ByteArray = pending.openRead().use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val length = input.read(buffer)
            if (length < 0) break
            // Stored envelopes over 65,536 bytes are rejected, the same limit check uses for the
            // downloaded manifest.
            if (output.size() + length > 65_536) {
                throw UpdateException("更新缓存无效")
            }
            output.write(buffer, 0, length)
        }
        output.toByteArray()
    }

    private fun savePending(envelope: String) {
        var output: FileOutputStream? = null
        try {
            output = pending.startWrite()
            output.write(envelope.toByteArray(Charsets.UTF_8))
            pending.finishWrite(output)
        } catch (error: Exception) {
            // On failure, failWrite discards the partial write so the previous committed content
            // stays readable.
            output?.let(pending::failWrite)
            throw error
        }
    }

    /**
     * The caller must already hold the operations mutex, either inside operation or after
     * clearPending's tryLock.
     */
    private fun clearPendingLocked() {
        pending.delete()
        removeStaleFiles(emptySet())
    }

    /**
     * When keepApks is null, only .part files are removed. An empty set also removes every APK,
     * and a non-empty set removes every APK not named in it; the pending manifest files match
     * neither suffix and stay.
     */
    private fun removeStaleFiles(keepApks: Set<String>? = null) {
        folder.listFiles()?.forEach { file ->
            val staleTemporary = file.name.endsWith(".part")
            val removableApk = keepApks != null &&
                file.name.endsWith(".apk") &&
                file.name !in keepApks
            if (staleTemporary || removableApk) file.delete()
        }
    }

    companion object {
        private const val PENDING_MANIFEST = "pending-manifest.json"
        private const val PENDING_BACKUP = "pending-manifest.json.bak"
        private val operations = Mutex()
    }
}
