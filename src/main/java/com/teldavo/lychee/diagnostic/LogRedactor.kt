/*
 * Scrubs diagnostic text before it is logged. text hides whole lines that look sensitive and masks
 * URLs, emails, domains, paths and long identifiers in the rest. details keeps stack-frame and
 * exception-class lines but reduces each frame's source to a file name, and sends every other line
 * through text. throwable renders an exception chain in stack-trace form and passes the result
 * through details.
 */
package com.teldavo.lychee.diagnostic

import java.util.Collections
import java.util.IdentityHashMap

object LogRedactor {
    private const val HIDDEN = "[敏感信息已隐藏]"
    /**
     * Any match anywhere in a line replaces the whole line, so values next to these keys are
     * dropped rather than partly masked.
     */
    private val sensitiveLine = Regex(
        "(?i)\\b(?:cookie|set-cookie|authorization|password|passwd|pwd|username|user_name|account|access_token|refresh_token|token|sessionid|secret|user_input|address)\\b|账号|账户|密码|收货人|配送地址|收货地址|详细地址|配送至|送至|手机号码|手机号|用户输入|搜索词|关键词|\\b(?:input|query|keyword)\\s*[:=]",
    )
    /**
     * text applies this before the email and domain rules, so a URL's host is masked as part of
     * the whole URL and not as a separate domain.
     */
    private val url = Regex("(?i)\\b[a-z][a-z0-9+.-]*://[^\\s<>\"']+")
    private val email = Regex("(?i)\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b")
    private val domain = Regex("(?i)\\b(?:[a-z0-9-]+\\.)+(?:com|cn|net|org|io|app|dev)(?:/[^\\s<>\"']*)?")
    /**
     * Matches UUIDs, or any run of seven or more digits that is not part of a longer number.
     */
    private val identifier = Regex(
        "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b|(?<![0-9])[0-9]{7,}(?![0-9])",
    )
    /**
     * Matches from the path start to the end of the line, so anything after the path is masked
     * too.
     */
    private val localPath = Regex("(?i)[A-Z]:[\\\\/][^\\r\\n]*|/(?:storage|sdcard|data|home|Users)/[^\\r\\n]*")
    private val address = Regex(
        "[\\p{IsHan}A-Za-z0-9]{2,24}(?:省|市|区|县|镇|街道|路|街|小区)[^\\r\\n]{0,60}(?:号|栋|单元|室)",
    )
    /**
     * Requires exactly two leading spaces, which is the frame format that throwable writes.
     */
    private val stackFrame = Regex("^  at ([A-Za-z0-9_.$]+)\\((.*)\\)$")
    private val stackClass = Regex("^(?:Caused by: |Suppressed: )?[A-Za-z_$][A-Za-z0-9_.$]*$")
    /**
     * Only a bare file name with an optional line number, or one of the two JVM placeholders, is
     * kept.
     */
    private val sourceLocation = Regex("(?:[A-Za-z0-9_$-]+\\.(?:kt|java)(?::[0-9]{1,6})?|Unknown Source|Native Method)")

    // Lines that look sensitive are hidden entirely; others get individual tokens masked.
    fun text(value: String, limit: Int = 1200) = value
        .take(16_000)
        .lineSequence()
        .map { line ->
            if (
                sensitiveLine.containsMatchIn(line) ||
                address.containsMatchIn(line)
            ) {
                HIDDEN
            } else line
                .replace(url, "[URL已隐藏]")
                .replace(email, HIDDEN)
                .replace(domain, "[域名已隐藏]")
                .replace(localPath, "[路径已隐藏]")
                .replace(identifier, HIDDEN)
        }
        .joinToString("\n")
        .take(limit)

    /**
     * Any character outside the set in the first 48, or empty input, yields "App".
     */
    fun tag(value: String) = value.take(48).takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,48}")) } ?: "App"

    fun details(value: String): String {
        return value
            .take(16_000)
            .lineSequence()
            .map { line ->
                val frame = stackFrame.matchEntire(line)
                when {
                    frame != null -> {
                        val (symbol, source) = frame.destructured
                        "  at $symbol(${source.takeIf { it matches sourceLocation } ?: "Unknown Source"})"
                    }
                    // A class name followed by a message fails this match and goes through text
                    // instead.
                    line matches stackClass -> line
                    else -> text(line)
                }
            }
            .joinToString("\n")
            .take(12_000)
    }

    fun throwable(error: Throwable?): String {
        if (error == null) return ""
        val output = StringBuilder()
        // Identity-based, so exceptions that compare equal are still tracked separately, and a
        // cycle stops at its first repeat.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())

        // Walks the cause/suppressed chain, bounded in depth and guarded against cycles.
        fun visit(current: Throwable, label: String, depth: Int) {
            if (depth > 4 || !seen.add(current)) return
            // Only the class name is written; the exception message is never included.
            output.append(label).append(current.javaClass.name).append('\n')
            current.stackTrace.take(24).forEach { frame ->
                output.append("  at ")
                    .append(frame.className)
                    .append('.')
                    .append(frame.methodName)
                    .append('(')
                    .append(frame.fileName ?: "Unknown Source")
                if (frame.lineNumber >= 0) output.append(':').append(frame.lineNumber)
                output.append(")\n")
            }
            if (current.stackTrace.size > 24) output.append("  ... 堆栈已截断\n")
            // Up to two suppressed exceptions are visited before the cause, each one level deeper.
            current.suppressed.take(2).forEach { visit(it, "Suppressed: ", depth + 1) }
            current.cause?.let { visit(it, "Caused by: ", depth + 1) }
        }

        visit(error, "", 0)
        return details(output.toString())
    }
}
