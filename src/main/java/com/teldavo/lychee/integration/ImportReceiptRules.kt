/*
 * Decides whether a save response is an explicit rejection and whether an import entry still
 * matches its last unknown-outcome attempt. rejectedMessage returns the server message only for a
 * 2xx reply from the add endpoint that carries a false or zero status, a readable message and no
 * success signal; any other case yields null. sameUnknownAttempt compares the fields of the entry
 * and the attempt, then recomputes the SHA-256 hex digest of the approved JSON.
 */
package com.teldavo.lychee.integration

import java.net.URI
import java.security.MessageDigest

object ImportReceiptRules {
    private val successMessage =
        Regex("(?:保存|添加|录入|操作|提交)(?:数据)?成功|数据(?:保存|添加|录入)成功|^\\s*成功(?:[！!。.,，；;\\s]|$)")

    data class SaveResponse(
        val phase: String,
        val saveRequestInvoked: Any?,
        val httpStatus: Any?,
        val responseUrl: String,
        val status: Any?,
        val message: Any?,
        val success: Any? = null,
    )

    fun rejectedMessage(response: SaveResponse): String? {
        if (response.phase != "save-response") return null
        // A truthy number or string is not enough; only the Boolean true passes.
        if (response.saveRequestInvoked != true || response.saveRequestInvoked !is Boolean) return null
        if (!trustedAddResponse(response.responseUrl)) return null
        val httpStatus = response.httpStatus as? Number ?: return null
        val status = httpStatus.toDouble()
        // Only whole values pass: 204.0 passes, while 204.5, NaN and 300.0 return null.
        if (!status.isFinite() || status % 1.0 != 0.0 || status !in 200.0..299.0) return null
        // The string "0" does not count as a rejection; only false or a numeric zero does.
        val rejected = response.status == false && response.status is Boolean ||
            response.status is Number && response.status.toDouble() == 0.0
        val message = (response.message as? String)
            ?.trim()
            ?.takeIf {
                // A blank message, one over 2000 characters, or one with control characters other
                // than newline, carriage return and tab gives a null result.
                it.isNotBlank() && it.length <= 2000 &&
                    it.none { character ->
                        Character.isISOControl(character) && character !in "\n\r\t"
                    }
            }
            ?: return null
        // A positive success field or success wording in the message overrides the rejection flag.
        if (!rejected || positive(response.success) || successMessage.containsMatchIn(message)) return null
        return message
    }

    fun sameUnknownAttempt(entry: ImportEntry, attempt: ImportAttempt): Boolean {
        if (
            entry.status != ImportStatus.UNKNOWN ||
            attempt.status != ImportStatus.UNKNOWN ||
            entry.attempts <= 0 ||
            entry.attempts != attempt.number ||
            entry.draft.id != attempt.entryId ||
            entry.approvedJson.isBlank() ||
            entry.approvedJson != attempt.approvedJson ||
            entry.approvedDigest != attempt.approvedDigest ||
            !Regex("[0-9a-f]{64}").matches(entry.approvedDigest)
        ) return false
        // Lowercase hex with two digits per byte matches the 64-character pattern checked above.
        val actual = MessageDigest.getInstance("SHA-256")
            .digest(entry.approvedJson.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return actual == entry.approvedDigest
    }

    // Only the HTTPS add endpoint on the expected host counts; malformed URLs are rejected.
    private fun trustedAddResponse(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme.equals("https", true) &&
            uri.host.equals("backend.example", true) &&
            uri.userInfo == null &&
            uri.port in setOf(-1, 443) &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.rawPath.equals("/Admin/PriceInfo/add", true)
    }.getOrDefault(false)

    /**
     * String matching is exact and case-sensitive, so "OK" and "True" are not positive.
     */
    private fun positive(value: Any?): Boolean =
        value == true && value is Boolean ||
            (value is Number && value.toDouble() == 1.0) ||
            (value is String && value in setOf("1", "true", "success", "ok"))
}
