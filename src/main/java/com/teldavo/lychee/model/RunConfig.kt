/*
 * Holds the settings for one collection run and checks them in init, so no instance can exist with
 * an out-of-range limit, time budget, page count or keyword list; data-class copy runs the same
 * checks. fromInput builds one from raw form text, trimming the point name and turning unparsable
 * numbers into 0, so bad input fails validation with the matching message instead of throwing
 * NumberFormatException.
 */
package com.teldavo.lychee.model

import java.text.Normalizer

data class RunConfig(
    val point: String = "当前盒马配送站",
    val limit: Int = 20,
    val budgetSeconds: Int = 360,
    val maxPages: Int = DEFAULT_MAX_PAGES,
    val newOnly: Boolean = false,
    val keywords: List<String> = listOf("荔枝")
) {
    init {
        // Lengths here count UTF-16 chars, not code points.
        require(point.isNotBlank() && point.length <= 100) { "请填写采集点名称" }
        require(limit in 1..500) { "数量应为 1 至 500" }
        require(budgetSeconds in 30..1800) { "时间应为 30 至 1800 秒" }
        require(maxPages in MIN_PAGES..MAX_PAGES) { "每个搜索词的浏览屏数应为 $MIN_PAGES 至 $MAX_PAGES" }
        require(
            keywords.size in 1..8 &&
                keywords.all { it.isNotBlank() && it.length in 1..40 && it.none(Char::isISOControl) }
        ) {
            "请填写 1 至 8 个不重复搜索词，每词 1 至 40 个字符"
        }
        // Keywords must stay distinct after trimming, NFKC normalization and lowercasing
        val normalized = keywords.map { Normalizer.normalize(it.trim(), Normalizer.Form.NFKC).lowercase() }
        // Comparing set size with the raw list size rejects near-duplicates: " ABC" and "abc"
        // normalize to one entry, so two keywords give a set of one and the check fails.
        require(normalized.toSet().size == keywords.size) {
            "请填写 1 至 8 个不重复搜索词，每词 1 至 40 个字符"
        }
    }

    companion object {
        const val MIN_PAGES = 1
        const val DEFAULT_MAX_PAGES = 30
        const val MAX_PAGES = 500

        fun fromInput(
            point: String,
            limit: String,
            budgetSeconds: String,
            maxPages: String,
            newOnly: Boolean,
            keywords: List<String>
        ): RunConfig {
            return RunConfig(
                point = point.trim(),
                limit = limit.toIntOrNull() ?: 0,
                budgetSeconds = budgetSeconds.toIntOrNull() ?: 0,
                maxPages = maxPages.toIntOrNull() ?: 0,
                newOnly = newOnly,
                keywords = keywords
            )
        }
    }
}
