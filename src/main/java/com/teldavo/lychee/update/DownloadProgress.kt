/*
 * Tracks bytes downloaded, and fraction stays within 0..1 even when totalBytes is zero.
 */
package com.teldavo.lychee.update

data class DownloadProgress(val downloadedBytes: Long, val totalBytes: Long) {
  val fraction: Float get() = (downloadedBytes.toDouble() / totalBytes.coerceAtLeast(1L)).toFloat().coerceIn(0f, 1f)
}
