/*
 * Holds one release's manifest fields, against which UpdatePackagePolicy checks a downloaded
 * archive's package name, version, minSdk and ABIs.
 */
package com.teldavo.lychee.update

data class UpdateRelease(
    val packageName: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val minSdk: Int,
    val abis: List<String>,
    val releaseNotes: String,
    val publishedAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    internal val signedEnvelope: String
)
