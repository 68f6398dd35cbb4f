/*
 * Fetches a resource with HTTPS GET, following redirects by hand and checking host policy on every
 * hop, then streams body chunks to a caller callback. Each attempt opens a connection, reports it
 * through onConnection and clears it afterwards. It also sets its socket timeouts from the shared
 * UpdateDeadline and checks status, encoding and declared length before reading. Received bytes
 * are capped by byteLimit and, when expectedBytes is given, must match it exactly.
 */
package com.teldavo.lychee.update

import java.net.HttpURLConnection
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** 手动处理 HTTPS 重定向，确保每一跳都重新通过更新主机和 HTTPS 策略校验。 */
internal class UpdateHttpTransport(
    private val userAgent: String,
    private val onConnection: (HttpURLConnection?) -> Unit = {},
    private val openConnection: (URI) -> HttpsURLConnection = { uri ->
        uri.toURL().openConnection() as? HttpsURLConnection
            ?: throw UpdateException("更新连接必须使用 HTTPS")
    },
) {
    suspend fun transfer(
        start: URI,
        allowedHosts: Set<String>,
        deadline: UpdateDeadline,
        byteLimit: Long,
        expectedBytes: Long?,
        accept: (ByteArray, Int) -> Unit,
    ) {
        var current = start
        // With a limit of 3, attempts 0 to 3 run, and a redirect on attempt 3 throws instead of
        // continuing.
        repeat(REDIRECT_LIMIT + 1) { redirectCount ->
            currentCoroutineContext().ensureActive()
            deadline.ensureRemaining()
            UpdateUrlPolicy.validate(current.toString(), allowedHosts)
            val connection = openConnection(current)
            // Exposes the live connection to the caller, and finally passes null once it is
            // closed.
            onConnection(connection)
            try {
                // Automatic redirects are off so that every Location goes through validation
                // before it is requested.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = deadline.socketTimeoutMillis()
                connection.readTimeout = deadline.socketTimeoutMillis()
                connection.useCaches = false
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", userAgent)
                // Identity encoding keeps the counted bytes equal to the file's size, so the
                // length checks compare like with like.
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.setRequestProperty("Cache-Control", "no-cache")
                val code = connection.responseCode
                currentCoroutineContext().ensureActive()
                deadline.ensureRemaining()
                if (code in setOf(301, 302, 303, 307, 308)) {
                    if (redirectCount == REDIRECT_LIMIT) throw UpdateException("更新地址重定向次数过多")
                    val location = connection.getHeaderField("Location")
                        ?: throw UpdateException("更新地址重定向无效")
                    // Relative targets resolve against the current URI, and return@repeat starts
                    // the next attempt while finally still disconnects this one.
                    current = UpdateUrlPolicy.validate(current.resolve(location).toString(), allowedHosts)
                    return@repeat
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw UpdateException("更新服务暂不可用（HTTP $code）")
                }
                val encoding = connection.contentEncoding
                if (!encoding.isNullOrBlank() && !encoding.equals("identity", true)) {
                    throw UpdateException("更新响应编码不受支持")
                }
                val declaredLength = connection.contentLengthLong
                // A missing length is -1 and skips the match check; a declared 1000 with
                // expectedBytes 1200 throws, as does any length above byteLimit.
                if (declaredLength > byteLimit || (declaredLength >= 0 && expectedBytes != null && declaredLength != expectedBytes)) {
                    throw UpdateException("更新文件大小与清单不匹配")
                }
                var received = 0L
                connection.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        // Refreshed before every chunk so that a slow stream cannot outlive the
                        // overall deadline.
                        connection.readTimeout = deadline.socketTimeoutMillis()
                        val read = input.read(buffer)
                        if (read < 0) break
                        received += read
                        if (received > byteLimit) throw UpdateException("更新文件超过允许大小")
                        accept(buffer, read)
                    }
                }
                currentCoroutineContext().ensureActive()
                deadline.ensureRemaining()
                // Uses the count of bytes actually received, since the server may declare no
                // length.
                if (expectedBytes != null && received != expectedBytes) {
                    throw UpdateException("更新文件下载不完整，请重试")
                }
                return
            } finally {
                runCatching { connection.disconnect() }
                onConnection(null)
            }
        }
        throw UpdateException("更新地址重定向无效")
    }

    companion object {
        private const val REDIRECT_LIMIT = 3
    }
}
