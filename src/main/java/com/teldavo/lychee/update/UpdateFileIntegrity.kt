/*
 * Checks a downloaded file against a release's size and SHA-256 before it is used. It reads the
 * file in 64 KiB chunks under a 90-second deadline, checking for coroutine cancellation before
 * each chunk, and any mismatch throws UpdateException.
 */
package com.teldavo.lychee.update

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal object UpdateFileIntegrity {
    suspend fun verify(file: File, release: UpdateRelease) {
        val coroutineContext = currentCoroutineContext()
        val deadline = UpdateDeadline(90_000)
        // Rejects a file of the wrong length before any hashing starts.
        if (!file.isFile || file.length() != release.sizeBytes) {
            throw UpdateException("更新包大小不匹配，请重新下载")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                coroutineContext.ensureActive()
                deadline.ensureRemaining()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Rechecked while reading because the length test above ran earlier, and this
                // stops hashing past the expected size.
                if (total > release.sizeBytes) throw UpdateException("更新包大小不匹配，请重新下载")
                digest.update(buffer, 0, read)
            }
            if (total != release.sizeBytes) throw UpdateException("更新包不完整，请重新下载")
        }
        // Hex is turned into bytes pairwise, so "0aff" gives 0x0A, 0xFF, and isEqual does not stop
        // at the first differing byte.
        val expected = release.sha256.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        if (!MessageDigest.isEqual(expected, digest.digest())) {
            throw UpdateException("更新包完整性校验失败，请重新下载")
        }
    }
}
