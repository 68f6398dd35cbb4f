/*
 * Keeps a bounded, rotating diagnostic log on disk, one line per entry, with Base64-encoded text
 * fields and a CRC32 checksum. append redacts the entry, halves its content until it fits one
 * segment, rotates segments when the newest would overflow, and then appends. readEntries merges
 * every segment and skips lines that fail decoding. nextId is restored from stored entries at
 * construction. append, readEntries and clear synchronize on the instance, so id assignment and
 * rotation never interleave.
 */
package com.teldavo.lychee.diagnostic

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import java.util.zip.CRC32

class DiagnosticStore(
    private val directory: File,
    private val maxFileBytes: Int = 256 * 1024,
    private val fileCount: Int = 3,
    private val maxEntries: Int = 800,
    private val clock: () -> String = {
        ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).toOffsetDateTime().toString()
    },
) {
    // Seeded in init to one above the highest readable id, so ids keep rising across restarts
    // while older entries remain on disk.
    private var nextId = 1L

    init {
        require(maxFileBytes >= 512 && fileCount in 1..10 && maxEntries > 0)
        ensureDirectory()
        nextId = (readEntries().maxOfOrNull { it.id } ?: 0L) + 1
    }

    @Synchronized
    fun append(
        level: String,
        tag: String,
        message: String,
        details: String = "",
        sync: Boolean = false,
    ): LogEntry {
        ensureDirectory()
        var entry = LogEntry(
            id = nextId++,
            timestamp = clock(),
            level = level.takeIf { it in setOf("INFO", "WARN", "ERROR") } ?: "INFO",
            tag = LogRedactor.tag(tag),
            message = LogRedactor.text(message),
            details = LogRedactor.details(details),
        )
        var line = encode(entry).toByteArray()
        // Cuts details in half first, then message, until the encoded line plus its newline fits
        // in an empty segment.
        while (line.size + 1 > maxFileBytes) {
            entry = if (entry.details.isNotEmpty()) {
                entry.copy(details = entry.details.take(entry.details.length / 2))
            } else {
                entry.copy(message = entry.message.take(entry.message.length / 2))
            }
            line = encode(entry).toByteArray()
        }
        val current = segment(0)
        // Rotates only when segment 0 already holds data and this line would overflow it; the +2
        // covers a possible separator and the trailing newline.
        if (current.length() > 0 && current.length() + line.size + 2 > maxFileBytes) rotate()
        // If the file's last byte is not a newline, for example after a partial write, a newline
        // is written first so the new line does not get glued onto an undecodable fragment.
        val needsSeparator = current.isFile &&
            current.length() > 0 &&
            RandomAccessFile(current, "r").use { file ->
                file.seek(file.length() - 1)
                file.read() != '\n'.code
            }
        FileOutputStream(current, true).use {
            if (needsSeparator) it.write('\n'.code)
            it.write(line)
            it.write('\n'.code)
            it.flush()
            // Beyond flush, this forces the bytes to storage through the file descriptor.
            if (sync) it.fd.sync()
        }
        return entry
    }

    @Synchronized
    fun readEntries(): List<LogEntry> = (fileCount - 1 downTo 0)
        .map(::segment)
        .filter(File::isFile)
        .flatMap { file ->
            file.bufferedReader().useLines { lines -> lines.mapNotNull(::decode).toList() }
        }
        .distinctBy(LogEntry::id)
        .sortedByDescending(LogEntry::id)
        .take(maxEntries)

    @Synchronized
    fun clear() {
        repeat(fileCount) { Files.deleteIfExists(segment(it).toPath()) }
    }

    private fun ensureDirectory() {
        check(directory.isDirectory || directory.mkdirs()) { "诊断日志目录不可用" }
    }

    private fun segment(index: Int) = File(directory, "events-$index.log")

    // Shifts each events-i file to events-(i+1) and drops the oldest, which frees segment 0. With
    // fileCount 1 it only deletes the single segment.
    private fun rotate() {
        Files.deleteIfExists(segment(fileCount - 1).toPath())
        for (index in fileCount - 2 downTo 0) {
            if (segment(index).isFile) {
                Files.move(
                    segment(index).toPath(),
                    segment(index + 1).toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        }
    }

    // Field order: version "1", id, timestamp, level as plain text, then tag, message and details,
    // followed by the CRC32 of everything before the last tab.
    private fun encode(entry: LogEntry): String {
        fun field(value: String) =
            Base64.getEncoder().encodeToString(value.toByteArray())
        val fields = listOf(
            "1",
            entry.id.toString(),
            field(entry.timestamp),
            entry.level,
            field(entry.tag),
            field(entry.message),
            field(entry.details),
        )
        val line = fields.joinToString("\t")
        return "$line\t${checksum(line)}"
    }

    // Yields null for oversized lines, a wrong field count or version, a checksum mismatch, a
    // non-positive id, an unknown level or bad Base64. Decoded text is redacted again and the
    // timestamp is cut to 80 characters.
    internal fun decode(line: String): LogEntry? = runCatching {
        if (line.length > maxFileBytes) return null
        val fields = line.split('\t')
        require(fields.size == 8 && fields[0] == "1")
        require(checksum(fields.take(7).joinToString("\t")) == fields[7])
        val id = fields[1].toLong()
        require(id > 0 && fields[3] in setOf("INFO", "WARN", "ERROR"))
        fun value(x: String) = String(Base64.getDecoder().decode(x))
        LogEntry(
            id,
            value(fields[2]).take(80),
            fields[3],
            LogRedactor.tag(value(fields[4])),
            LogRedactor.text(value(fields[5])),
            LogRedactor.details(value(fields[6])),
        )
    }.getOrNull()

    // Lowercase hex without zero padding, so the value only matches text produced here.
    private fun checksum(value: String): String =
        CRC32().also { it.update(value.toByteArray()) }.value.toString(16)
}
