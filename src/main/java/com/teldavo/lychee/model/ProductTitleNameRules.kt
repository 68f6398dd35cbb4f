package com.teldavo.lychee.model

/**
 * The name a product title gives its fruit: within the first title segment that holds the fruit
 * word after other text, everything up to and including that word ("【新鲜】妃子笑荔枝 现摘" with
 * "荔枝" gives "妃子笑荔枝"). A title without such a segment, or a bare fruit word, gives "".
 */
object ProductTitleNameRules {
    private val separators = Regex("[\\s\\[\\]【】()（）/|,，、;；:：+＋]+")

    fun candidate(productName: String, fruit: String): String {
        if (fruit.isBlank()) return ""
        return productName.split(separators).firstNotNullOfOrNull { part ->
            val start = part.indexOf(fruit)
            // Index 0 (the segment starts with the fruit word) and -1 (absent) both move on to the
            // next segment.
            if (start > 0) part.substring(0, start + fruit.length) else null
        }.orEmpty()
    }
}
