/*
 * Records leveled diagnostic entries into a DiagnosticStore, redacting the tag, message and
 * throwable through LogRedactor on the caller's thread and then appending on one daemon writer
 * thread. initialize must run first: until it does, record drops entries silently and the read,
 * clear and export calls throw IOException. Reads, clearing and exports also run on the writer
 * thread through onWriter, so they are ordered with pending appends. Each successful append or
 * clear increments revision so observers can refresh. recordFatal waits briefly for queued writes
 * and then appends the crash entry on its own thread.
 */
package com.teldavo.lychee.diagnostic

import android.content.Context
import android.os.Build
import com.teldavo.lychee.BuildConfig
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object AppLog {
    @Volatile
    private var backend: Backend? = null

    private val changes = MutableStateFlow(0L)

    @Volatile
    private var writerThread: Thread? = null

    /**
     * One worker with a queue of 200 tasks: when the worker is busy and the queue is full,
     * AbortPolicy rejects the task. record swallows that rejection and the entry is lost, while
     * onWriter turns it into an IOException.
     */
    private val writer = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(200),
        ThreadFactory { runnable ->
            Thread(runnable, "DiagnosticWriter").apply {
                isDaemon = true
                // Remembering the worker lets onWriter and recordFatal detect that they are
                // already on it. Waiting there on a task queued behind the current one would only
                // time out.
                writerThread = this
            }
        },
        ThreadPoolExecutor.AbortPolicy()
    )

    val revision: StateFlow<Long> = changes.asStateFlow()

    @Synchronized
    fun initialize(context: Context) {
        // Repeat calls do nothing, and @Synchronized keeps concurrent first calls from building
        // two backends. If construction throws, backend stays null and a later call can retry.
        if (backend != null) return
        runCatching {
            backend = Backend(
                store = DiagnosticStore(File(context.filesDir, "diagnostics")),
                exports = File(context.filesDir, "exports")
            )
        }
    }

    fun info(tag: String, message: String) = record("INFO", tag, message, null)

    fun warn(tag: String, message: String, error: Throwable? = null) {
        record("WARN", tag, message, error)
    }

    fun error(tag: String, message: String, error: Throwable? = null) {
        record("ERROR", tag, message, error)
    }

    private fun record(level: String, tag: String, message: String, error: Throwable?) {
        runCatching {
            val current = backend ?: return
            val safeTag = LogRedactor.tag(tag)
            val safeMessage = LogRedactor.text(message)
            val details = LogRedactor.throwable(error)
            // Redaction has already happened, so only cleaned text is queued. changed runs only
            // when append does not throw.
            writer.execute {
                runCatching {
                    current.store.append(level, safeTag, safeMessage, details)
                    changed()
                }
            }
        }
    }

    fun readEntries(): List<LogEntry> = onWriter { it.store.readEntries() }

    fun clear() {
        onWriter {
            it.store.clear()
            changed()
        }
    }

    fun exportSnapshot(): File = onWriter { current ->
        val entries = current.store.readEntries()
        // Failing to create the directory is only an error when it does not already exist.
        if (!current.exports.isDirectory && !current.exports.mkdirs()) {
            throw IOException("无法创建日志导出目录")
        }
        val exportedAt = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))
        val timestamp = exportedAt.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val destination = File(
            current.exports,
            "hema_diagnostics_${timestamp}_${UUID.randomUUID().toString().take(8)}.txt"
        )
        // Written to a temporary file first, then moved into place.
        val temporary = File(current.exports, "${destination.name}.tmp")
        try {
            temporary.bufferedWriter(Charsets.UTF_8).use { output ->
                output.appendLine("盒马水果采集 · 诊断日志")
                output.appendLine(
                    "应用版本：${BuildConfig.VERSION_NAME}；Android API：${Build.VERSION.SDK_INT}；" +
                        "苹果测试：${BuildConfig.APPLE_SYSTEM_TEST}"
                )
                output.appendLine(
                    "导出时间：${exportedAt.toOffsetDateTime()}（北京时间）；记录数：${entries.size}"
                )
                output.appendLine("日志包含阶段、计数、版本及脱敏堆栈，限量保存。")
                // Entries are written in reverse of the order readEntries returns them.
                entries.asReversed().forEach { entry ->
                    output.appendLine()
                    output.appendLine("${entry.timestamp} [${entry.level}] ${entry.tag} #${entry.id}")
                    output.appendLine(entry.message)
                    if (entry.details.isNotBlank()) {
                        output.appendLine(entry.details)
                    }
                }
            }
            // Without a replace option, the move throws if the destination exists. Deletion
            // failures in the cleanup below are ignored. With 12 exports, the two oldest by
            // modification time are removed.
            Files.move(temporary.toPath(), destination.toPath())
            // Keep only the ten newest exports.
            current.exports.listFiles { file ->
                file.name.startsWith("hema_diagnostics_") && file.extension == "txt"
            }?.sortedByDescending { it.lastModified() }
                ?.drop(10)
                ?.forEach { runCatching { it.delete() } }
        } finally {
            // After a successful move the temporary file is gone, so this only removes a partial
            // file left by a failure.
            temporary.delete()
        }
        destination
    }

    internal fun recordFatal(error: Throwable) {
        runCatching {
            val current = backend ?: return
            // Give pending writes a moment to finish before the crash entry.
            if (Thread.currentThread() != writerThread) {
                runCatching {
                    // A timeout or rejection is ignored, so a stuck queue delays the crash entry
                    // by at most 1.5 seconds.
                    writer.submit(Runnable { }).get(1500L, TimeUnit.MILLISECONDS)
                }
            }
            // This append runs on the calling thread rather than being queued.
            current.store.append(
                level = "ERROR",
                tag = "Crash",
                message = "发生未捕获异常，应用将交由系统处理",
                details = LogRedactor.throwable(error),
                sync = true
            )
            changed()
        }
    }

    private fun changed() {
        changes.update { it + 1L }
    }

    private fun <T> onWriter(block: (Backend) -> T): T {
        val current = backend ?: throw IOException("诊断日志尚未准备好，请重新打开应用后重试")
        if (Thread.currentThread() == writerThread) return block(current)
        return try {
            // A timeout, a rejection, or an exception thrown by block (wrapped in
            // ExecutionException) all become an IOException. A timed-out task is not cancelled and
            // may still finish later.
            writer.submit(Callable { block(current) }).get(5, TimeUnit.SECONDS)
        } catch (error: Exception) {
            throw IOException("读取或导出诊断日志失败，请稍后重试", error)
        }
    }

    private data class Backend(
        val store: DiagnosticStore,
        val exports: File
    )
}
