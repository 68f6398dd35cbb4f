/*
 * Finds tap targets in a screenshot by combining OCR text boxes with coarse colour regions. locate
 * pairs a "搜索" label in the upper right with a wide near-white bar, and optionally a green button,
 * to produce one click point. queryBar returns the one near-white bar that holds a "荔枝" label
 * inside a grey field, and only when no "搜索" or "取消" label is near the top right. Both methods
 * build their regions through components, which downsamples the top 35% of the row-major ARGB
 * pixel array and flood-fills it.
 */
package com.teldavo.lychee.automation

import com.teldavo.lychee.model.TextBox
import kotlin.math.max
import kotlin.math.min

object SearchEntryLocator {
    data class Target(val x: Float, val y: Float, val confidence: Float)

    fun locate(boxes: List<TextBox>, pixels: IntArray, width: Int, height: Int): Target? {
        /**
         * Long multiplication keeps width*height from overflowing Int before it is compared with
         * the array size.
         */
        require(width > 0 && height > 0 && width.toLong() * height == pixels.size.toLong())
        val labels = boxes.filter {
            it.text.trim() == "搜索" && it.confidence >= 0.5f &&
                it.top >= 0 && it.bottom < height * 0.30 && it.left > width * 0.55
        }
        if (labels.isEmpty()) return null
        val bars = components(pixels, width, height) {
            // Near-white test: every channel is at least 250 and the channels differ by at most 5,
            // so (252,250,255) passes.
            minOf(it.first, it.second, it.third) >= 250 &&
                max(it.first, max(it.second, it.third)) - minOf(it.first, min(it.second, it.third)) <= 5
        }.filter {
            // For a 1080x2400 image, a bar needs a width of at least 594, a height of 48 to 240,
            // and a left edge below 270.
            it.width >= width * 0.55 && (height * 0.02).toInt() <= it.height &&
                it.height <= (height * 0.10).toInt() && it.left < width * 0.25
        }
        // Solid green regions on the right side, taken as the search button.
        val buttons = components(pixels, width, height) {
            // Green must dominate: (60,150,100) passes because 150≥135, 150>84 and 150>125.
            it.second >= 135 && it.second > it.first * 1.4 && it.second > it.third * 1.25
        }.filter {
            // Each sampled cell stands for a 4x4 block, so count*16 against the box area requires
            // at least 45% fill.
            it.width in (width * 0.07).toInt()..(width * 0.28).toInt() &&
                it.height in (height * 0.015).toInt()..(height * 0.08).toInt() &&
                it.right > width * 0.65 && it.count * 16L >= it.width.toLong() * it.height * 0.45
        }
        val candidates = labels.mapNotNull { label ->
            val button = buttons.singleOrNull { it.contains(label) }
            // Labels below 0.8 confidence are kept only when exactly one button encloses them.
            if (label.confidence < 0.8f && button == null) return@mapNotNull null
            val centerY = (label.top + label.bottom) / 2f
            // The bar must cover the label's centre row and reach the label's left edge, and it
            // must start more than 35% of the width to the label's left.
            val bar = bars.singleOrNull {
                centerY >= it.top && centerY < it.bottom &&
                    it.right >= label.left && it.left < label.left - width * 0.35
            } ?: return@mapNotNull null
            // Click 45% of the way from the bar's left edge towards the button (or label).
            val targetLeft = (button?.left ?: label.left).toFloat()
            // With bar.left=40 and targetLeft=900, clickX is 40+860*0.45=427.
            val clickX = bar.left + (targetLeft - bar.left) * 0.45f
            // Rejects points within 15% of the width of the label or within 12% of the bar's left
            // edge.
            if (clickX >= label.left - width * 0.15 || clickX <= bar.left + width * 0.12) return@mapNotNull null
            bar to Target(clickX, centerY, label.confidence)
        }
        /**
         * Grouping by bar keeps the most confident target per bar; the result is null unless
         * exactly one bar qualifies.
         */
        return candidates.groupBy({ it.first }, { it.second })
            .mapNotNull { (_, values) -> values.maxByOrNull { it.confidence } }
            .singleOrNull()
    }

    fun queryBar(boxes: List<TextBox>, pixels: IntArray, width: Int, height: Int): Region? {
        require(width > 0 && height > 0 && width.toLong() * height == pixels.size.toLong())
        val queryLabels = boxes.filter {
            it.text.trim() == "荔枝" && it.confidence >= 0.65f &&
                it.top >= 0 && it.bottom < height * 0.18
        }
        if (queryLabels.isEmpty()) return null
        if (boxes.any {
                it.text.trim() in setOf("搜索", "取消") && it.confidence >= 0.5f &&
                    it.top >= 0 && it.bottom < height * 0.20 && it.left > width * 0.55
            }) return null
        val bars = components(pixels, width, height) {
            minOf(it.first, it.second, it.third) >= 250 &&
                max(it.first, max(it.second, it.third)) - minOf(it.first, min(it.second, it.third)) <= 5
        }.filter {
            it.width >= width * 0.55 && (height * 0.02).toInt() <= it.height &&
                it.height <= (height * 0.10).toInt() && it.left < width * 0.25 && it.bottom < height * 0.20
        }
        // Light-grey field cells with a minimum channel of 220..252 overlap the white range at
        // 250..252.
        val fields = components(pixels, width, height) {
            minOf(it.first, it.second, it.third) in 220..252 &&
                max(it.first, max(it.second, it.third)) - minOf(it.first, min(it.second, it.third)) <= 8
        }
        // The field must sit inside the bar and hold the label. It must be at least 16 px wider
        // than the label but under 55% of the bar, 0.8 to 2.6 times the label height, and at least
        // 40% filled.
        return bars.filter { bar ->
            queryLabels.any { label ->
                bar.contains(label) && fields.any { field ->
                    field.left >= bar.left && field.right <= bar.right && field.top >= bar.top &&
                        field.bottom <= bar.bottom && field.contains(label) &&
                        field.width >= label.right - label.left + 16 && field.width < bar.width * 0.55 &&
                        field.height >= (label.bottom - label.top) * 0.80 &&
                        field.height <= (label.bottom - label.top) * 2.60 &&
                        field.count * 16L >= field.width.toLong() * field.height * 0.40
                }
            }
        }.singleOrNull()
    }

    /**
     * Coordinates are full-image pixels with exclusive right and bottom; count is the number of
     * sampled cells.
     */
    data class Region(val left: Int, val top: Int, val right: Int, val bottom: Int, val count: Int) {
        val width get() = right - left
        val height get() = bottom - top
        val cx get() = (left + right) / 2f
        val cy get() = (top + bottom) / 2f
        /**
         * Allows the box to overhang the region by 8 px on each side.
         */
        fun contains(box: TextBox) =
            box.left >= left - 8 && box.right <= right + 8 && box.top >= top - 8 && box.bottom <= bottom + 8
    }

    // Connected regions of matching pixels, sampled every `step` pixels within the top 35% of the image.
    private fun components(
        pixels: IntArray,
        width: Int,
        height: Int,
        matches: (Triple<Int, Int, Int>) -> Boolean,
    ): List<Region> {
        val step = 4
        val sampledWidth = (width + step - 1) / step
        // For height 2400, sampling stops at min(600, 210)=210 rows, which is 840 px.
        val sampledHeight = ((height + step - 1) / step).coerceAtMost((height * 0.35 / step).toInt())
        val mask = ByteArray(sampledWidth * sampledHeight)
        for (sy in 0 until sampledHeight) {
            for (sx in 0 until sampledWidth) {
                // Clamping keeps the last partial block inside the image; channels come from bits
                // 16, 8 and 0 of each pixel.
                val source = pixels[minOf(sy * step, height - 1) * width + minOf(sx * step, width - 1)]
                matches(Triple(source shr 16 and 255, source shr 8 and 255, source and 255)).also {
                    if (it) mask[sy * sampledWidth + sx] = 1
                }
            }
        }
        // Each cell is cleared when it is enqueued, so it enters the queue at most once and
        // mask.size is enough.
        val queue = IntArray(mask.size)
        val result = mutableListOf<Region>()
        for (seed in mask.indices) {
            if (mask[seed].toInt() != 1) continue
            var head = 0
            var tail = 0
            queue[tail++] = seed
            mask[seed] = 0
            var left = sampledWidth
            var right = 0
            var top = sampledHeight
            var bottom = 0
            while (head < tail) {
                val item = queue[head++]
                val x = item % sampledWidth
                val y = item / sampledWidth
                left = minOf(left, x)
                right = maxOf(right, x + 1)
                top = minOf(top, y)
                bottom = maxOf(bottom, y + 1)
                fun add(next: Int) {
                    if (mask[next].toInt() == 1) {
                        mask[next] = 0
                        queue[tail++] = next
                    }
                }
                // Neighbours are 4-connected, so diagonal contact does not join regions.
                if (x > 0) add(item - 1)
                if (x + 1 < sampledWidth) add(item + 1)
                if (y > 0) add(item - sampledWidth)
                if (y + 1 < sampledHeight) add(item + sampledWidth)
            }
            // tail equals the region's cell count; regions of fewer than 8 cells are dropped.
            if (tail >= 8) {
                // Sampled bounds are scaled back by step and clamped to the image size.
                result += Region(left * step, top * step, minOf(right * step, width), minOf(bottom * step, height), tail)
            }
        }
        return result
    }
}
