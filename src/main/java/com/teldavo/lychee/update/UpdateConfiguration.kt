/*
 * Holds the update settings: manifest address, permitted download hosts, signing keys, channel,
 * and size and time limits.
 */
package com.teldavo.lychee.update

data class UpdateConfiguration(
    val manifestUrl: String,
    val allowedDownloadHosts: Set<String>,
    val signingKeys: List<ManifestPublicKey>,
    val channel: String = "stable",
    val maxApkBytes: Long = 256L * 1024L * 1024L,
    val checkTimeoutMillis: Long = 45_000,
    val downloadTimeoutMillis: Long = 600_000,
)
