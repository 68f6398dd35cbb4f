/*
 * Recognizes the 水果鲜花 category screen from OCR text boxes plus a row-major RGB pixel buffer, and
 * ranks category labels. detect needs a green-tinted header near the top left. It then gathers
 * left-column labels and takes the single green-highlighted one as the selection. Last, it scans
 * the right product area for light gray bands to cut card rows. greenRatio serves both the header
 * and selection checks, and every position is a fraction of screen size.
 */
package com.teldavo.lychee.automation

import com.teldavo.lychee.model.TextBox

/**
 * In priority the exclusion regex is tested first, so a label holding both 荔枝 and 罐头 yields null.
 */
object FruitCategoryPage {

    /** @return 优先级，数值越小越优先；非候选分类返回 null。 */
    fun priority(label: String): Int? = when {
        // 先排除常见非水果分类
        Regex("果干|罐头|花卉|鲜花|乳|饮|酒").containsMatchIn(label) -> null
        "荔枝" in label -> 0
        "冷冻水果" in label -> 1
        "热带" in label -> 2
        "进口水果" in label -> 3
        "礼盒" in label || "箱装" in label -> 4
        else -> null
    }

    /**
     * bodyTop is the first cut of the row scan, and each row region spans from textLeft to the
     * right screen edge.
     */
    data class Frame(
        val selected: String,
        val categories: List<TextBox>,
        val bodyTop: Int,
        val textLeft: Int,
        val rows: List<ScreenCardDetector.Region>,
    )

    /** 从 OCR 结果和完整截图里识别“水果鲜花”二级侧栏；位置按屏幕比例计算。 */
    fun detect(boxes: List<TextBox>, pixels: IntArray, width: Int, height: Int): Frame? {
        /**
         * The product is taken as Long so huge dimensions cannot overflow the size check; pixels
         * are indexed as y * width + x.
         */
        require(width > 0 && height > 0 && pixels.size.toLong() == width.toLong() * height)
        val header = boxes
            .filter {
                it.text.trim() == "水果鲜花" && it.top >= 0 &&
                    it.bottom < height * 0.25 && it.right < width * 0.4 && it.confidence >= 0.65f
            }
            .firstOrNull { greenRatio(width, height, pixels, it) > 0.22 } ?: return null
        /**
         * Keeps the highest-confidence box per trimmed text, then restores top-to-bottom order.
         */
        val categories = boxes
            .filter {
                val value = it.text.trim()
                it.left >= 0 && it.right < width * 0.29 && it.top > header.bottom + height * 0.012 &&
                    it.bottom < height * 0.97 && value.length in 2..18 && it.confidence >= 0.6f &&
                    !Regex("严选|销量|价格|折扣|搜索|展开|^\\d").containsMatchIn(it.text)
            }
            .sortedByDescending { it.confidence }
            .distinctBy { it.text.trim() }
            .sortedBy { it.top }
        if (categories.size < 3) return null
        // 选中的分类以绿色高亮显示，必须恰好有一个
        val selected = categories
            .filter { greenRatio(width, height, pixels, it) > 0.065 }
            .map { it.text.trim() }
            .distinct()
            .singleOrNull() ?: return null

        val firstTop = (header.bottom + height * 0.012).toInt()
        val textLeft = (width * 0.50).toInt()
        // 在右侧商品区按列采样，寻找卡片之间的浅灰分隔线
        val sampleLeft = (width * 0.55).toInt()
        val sampleRight = (width * 0.86).toInt()
        val cuts = mutableListOf(firstTop)
        var gapStart = -1
        for (y in firstTop until (height * 0.975).toInt()) {
            var samples = 0
            var gray = 0
            // Samples every fourth column between 55% and 86% of width; a pixel is gray when its
            // channels are all within 235..250 and differ by at most 3.
            for (x in sampleLeft until sampleRight step 4) {
                val pixel = pixels[y * width + x]
                val r = pixel ushr 16 and 0xff
                val g = pixel ushr 8 and 0xff
                val b = pixel and 0xff
                if (minOf(r, g, b) in 235..250 && maxOf(r, g, b) - minOf(r, g, b) <= 3) gray++
                samples++
            }
            val isLine = samples > 0 && gray.toDouble() / samples > 0.90
            if (isLine && gapStart < 0) gapStart = y
            if (!isLine && gapStart >= 0) {
                // 连续灰线是两张商品卡片的间距；避免将非常细的内容阴影当作边界。
                if (y - gapStart > 4 && gapStart - cuts.last() > height * 0.070) cuts += gapStart
                gapStart = -1
            }
        }
        /**
         * Closes the final row at 97.5% of height when enough space remains.
         */
        if ((height * 0.975).toInt() - cuts.last() > height * 0.070) cuts += (height * 0.975).toInt()
        /**
         * Consecutive cuts form rows kept only if 7%..35% of height tall, e.g. 168..840 px at
         * 2400.
         */
        val rows = cuts.zipWithNext()
            .filter { it.second - it.first in (height * 0.070).toInt()..(height * 0.350).toInt() }
            .map { rowRange -> ScreenCardDetector.Region(textLeft, rowRange.first + 2, width, rowRange.second) }
        return Frame(selected, categories, firstTop, textLeft, rows)
    }

    /** 文字框内绿色像素所占比例（隔行隔列采样）。 */
    private fun greenRatio(width: Int, height: Int, pixels: IntArray, box: TextBox): Double {
        var green = 0
        var total = 0
        for (y in box.top.coerceAtLeast(0) until box.bottom.coerceAtMost(height) step 2) {
            for (x in box.left.coerceAtLeast(0) until box.right.coerceAtMost(width) step 2) {
                val pixel = pixels[y * width + x]
                val r = pixel ushr 16 and 0xff
                val g = pixel ushr 8 and 0xff
                val b = pixel and 0xff
                if (g >= 115 && g > r * 1.35 && g > b * 1.20) green++
                total++
            }
        }
        // A box that is empty after clamping yields 0.0, so it never passes either green
        // threshold.
        return if (total == 0) 0.0 else green.toDouble() / total
    }
}
