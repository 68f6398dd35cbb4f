/*
 * Checks a downloaded update APK before it is installed. The file first passes
 * UpdateFileIntegrity.verify, then the package manager parses the archive with its signing
 * certificates and a zip scan collects the native-library ABIs. These are packed into an
 * ApkIdentity, which UpdatePackagePolicy.validate compares with the installed app, the device SDK
 * and the supported ABIs. Failures surface as exceptions, mostly UpdateException. Cancellation and
 * an UpdateDeadline created with 90_000L are checked between steps and for every zip entry.
 */
package com.teldavo.lychee.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class ApkVerifier(private val context: Context) {
  fun installedVersion(): Long = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

  @Suppress("DEPRECATION")
  suspend fun verify(file: File, release: UpdateRelease) {
    // Captures the caller's coroutine context so that ensureActive can stop verification once that
    // coroutine is cancelled.
    val caller = coroutineContext
    val deadline = UpdateDeadline(90_000L)
    UpdateFileIntegrity.verify(file, release)
    caller.ensureActive()
    deadline.ensureRemaining()
    val packageManager = context.packageManager
    val apkInfo = packageManager.getPackageArchiveInfo(
      file.absolutePath,
      PackageManager.GET_SIGNING_CERTIFICATES,
    ) ?: throw UpdateException("更新包无法识别，请重新下载")
    val installedInfo = packageManager.getPackageInfo(
      context.packageName,
      PackageManager.GET_SIGNING_CERTIFICATES,
    )
    // Collect the ABIs that ship native libraries (lib/<abi>/<name>.so).
    val abis = mutableSetOf<String>()
    ZipFile(file).use { zip ->
      val entries = zip.entries()
      var scanned = 0
      while (entries.hasMoreElements()) {
        caller.ensureActive()
        deadline.ensureRemaining()
        scanned += 1
        // Caps the scan at 100,000 entries so that an archive with a huge entry count cannot stall
        // verification.
        if (scanned > 100_000) {
          throw UpdateException("更新包文件过多，已停止校验")
        }
        val entry = entries.nextElement()
        val parts = entry.name.split('/')
        // Example: lib/arm64-v8a/libfoo.so adds arm64-v8a, while lib/x/sub/a.so splits into four
        // parts and is skipped.
        if (!entry.isDirectory && parts.size == 3 && parts[0] == "lib" && parts[2].endsWith(".so")) {
          abis += parts[1]
        }
      }
    }
    val info = apkInfo.applicationInfo ?: throw UpdateException("更新包缺少应用信息")
    val identity = ApkIdentity(
      packageName = apkInfo.packageName,
      versionCode = apkInfo.longVersionCode,
      versionName = apkInfo.versionName.orEmpty(),
      minSdk = info.minSdkVersion,
      abis = abis,
      signingDigests = signingDigests(apkInfo.signingInfo?.apkContentsSigners?.map { it.toByteArray() }),
    )
    UpdatePackagePolicy.validate(
      release = release,
      archive = identity,
      installedVersion = installedInfo.longVersionCode,
      installedSigningDigests = signingDigests(installedInfo.signingInfo?.apkContentsSigners?.map { it.toByteArray() }),
      sdk = Build.VERSION.SDK_INT,
      supportedAbis = Build.SUPPORTED_ABIS.toSet(),
    )
  }

  /**
   * Turns each certificate into a lowercase hex SHA-256 string, so a null list yields an empty set
   * and duplicate certificates collapse.
   */
  private fun signingDigests(certificates: List<ByteArray>?): Set<String> =
    certificates.orEmpty().map { bytes ->
      MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { String.format("%02x", it.toInt() and 0xff) }
    }.toSet()
}
