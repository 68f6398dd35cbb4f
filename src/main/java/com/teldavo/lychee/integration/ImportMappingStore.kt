/*
 * Keeps reviewed partner and variety choices in private shared preferences so later imports can be
 * prefilled. remember stores them from drafts under SHA-256 keys built from source fields. partner
 * and variety read them back, and give null for a missing, malformed or out-of-range entry.
 */
package com.teldavo.lychee.integration

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

class ImportMappingStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("reviewed_quote_mappings", Context.MODE_PRIVATE)

    fun partner(source: ImportSource): PrefillOption? =
        read(partnerKey(source))

    fun variety(source: ImportSource): PrefillOption? =
        read(varietyKey(source))

    fun remember(drafts: List<ImportDraft>) {
        val editor = preferences.edit()
        val candidates = drafts.flatMap { draft ->
            buildList {
                ImportPrefillRules.partnerMapping(draft)?.let { add(partnerKey(draft.source) to encode(it.id, it.name)) }
                add(varietyKey(draft.source) to encode(draft.varietyId, draft.varietyName))
            }
        }
        // When one batch maps a key to different values, that key is removed rather than stored;
        // for example, two drafts with the same variety key but different variety ids clear that
        // entry.
        candidates.groupBy({ it.first }, { it.second }).forEach { (key, values) ->
            val unique = values.distinct()
            if (unique.size == 1) editor.putString(key, unique.single()) else editor.remove(key)
        }
        // commit writes synchronously, and a false result makes check throw IllegalStateException.
        check(editor.commit()) { "已审核的档案对应关系未能保存" }
    }

    private fun read(key: String): PrefillOption? = runCatching {
        val value = preferences.getString(key, null) ?: return null
        JSONObject(value).let {
            val id = it.getString("id")
            val name = it.getString("name")
            // The id must be 1 to 19 digits with no leading zero; this failure or a JSON error is
            // caught by runCatching and read as null.
            require(id.matches(Regex("[1-9][0-9]{0,18}")) &&
                name.isNotBlank() &&
                name.length <= 200 &&
                name.none(Char::isISOControl))
            PrefillOption(id, name)
        }
    }.getOrNull()

    private fun encode(id: String, name: String): String =
        JSONObject().put("id", id).put("name", name).toString()

    private fun partnerKey(source: ImportSource): String =
        key("partner-region-v2", source.platform, source.point)

    private fun varietyKey(source: ImportSource): String = key(
        "variety",
        ImportRules.sourceCategory(source).toString(),
        source.variety,
        source.varietyStatus,
        source.originalTitle.ifBlank { source.productName },
    )

    /**
     * Parts are joined with a NUL separator before hashing; the key is 64 lowercase hex
     * characters.
     */
    private fun key(vararg parts: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(parts.joinToString("\u0000").toByteArray())
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
