package com.teldavo.lychee.automation

import com.teldavo.lychee.model.TextBox

object ScreenCardDetector {
    data class Region(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val area: Long get() = (right - left).toLong() * (bottom - top)
        // At least 90% of the box lies inside and its center falls within the region
        fun contains(box: TextBox): Boolean = maxOf(0, minOf(right, box.right) - maxOf(left, box.left)).toLong() *
            maxOf(0, minOf(bottom, box.bottom) - maxOf(top, box.top)) >= (box.right - box.left).toLong() * (box.bottom - box.top) * 0.9 &&
            (box.left + box.right) / 2 in left until right &&
            (box.top + box.bottom) / 2 in top until bottom
    }

    fun detect(pixels: IntArray, width: Int, height: Int): List<Region> {
        require(width > 0 && height > 0 && width.toLong() * height == pixels.size.toLong())
        // Mark near-white, near-gray pixels on a grid sampled every `step` pixels
        val step = 4; val cols = (width + step - 1) / step; val rows = (height + step - 1) / step
        val white = ByteArray(cols * rows)
        for (y in 0 until rows) for (x in 0 until cols) {
            val c = pixels[minOf(y * step, height - 1) * width + minOf(x * step, width - 1)]
            // Alpha is ignored; only the low 24 RGB bits are read.
            val r = c ushr 16 and 255; val g = c ushr 8 and 255; val b = c and 255
            if (minOf(r, minOf(g, b)) >= 251 && maxOf(r, maxOf(g, b)) - minOf(r, minOf(g, b)) <= 3) white[y * cols + x] = 1
        }
        // Flood-fill each white component and keep those whose size, position and fill ratio look like a card
        val queue = IntArray(white.size); val candidates = ArrayList<Region>()
        for (seed in white.indices) {
            if (white[seed].toInt() != 1) continue
            // Cells are cleared when enqueued, not when dequeued, so each cell enters the queue
            // once. The queue sized to the grid never overflows, and tail ends as the component's
            // cell count.
            var head = 0; var tail = 1; queue[0] = seed; white[seed] = 0
            var left = cols; var right = 0; var top = rows; var bottom = 0
            fun add(n: Int) { if (white[n].toInt() == 1) { white[n] = 0; queue[tail++] = n } }
            while (head < tail) {
                val idx = queue[head++]; val x = idx % cols; val y = idx / cols
                left = minOf(left, x); right = maxOf(right, x + 1); top = minOf(top, y); bottom = maxOf(bottom, y + 1)
                if (x > 0) add(idx - 1); if (x + 1 < cols) add(idx + 1)
                if (y > 0) add(idx - cols); if (y + 1 < rows) add(idx + cols)
            }
            val w = right - left; val h = bottom - top
            // tail is the component's cell count, so a card must fill at least 30% of its bounding
            // box. Components starting in the top 15% of rows are rejected.
            if (w < cols * 0.25 || w > cols * 0.65 || h < rows * 0.14 || h > rows * 0.85 || top < rows * 0.15 || tail < w.toLong() * h * 0.3) continue
            // Grid bounds are scaled back to pixels and clamped: width 10 gives cols 3, so right 3
            // becomes 12, clamped to 10.
            candidates += Region(left * step, top * step, minOf(right * step, width), minOf(bottom * step, height))
        }
        // Drop regions nested inside a larger one; give up if fewer than two remain or any of them overlap
        val independent = candidates.filterNot { r -> candidates.any { o -> o !== r && o.area > r.area && r.left >= o.left && r.right <= o.right && r.top >= o.top && r.bottom <= o.bottom } }
        // The overlap test uses strict comparisons, so regions that only share an edge do not
        // count as overlapping.
        if (independent.size < 2 || independent.any { a -> independent.any { b -> a !== b && minOf(a.right, b.right) > maxOf(a.left, b.left) && minOf(a.bottom, b.bottom) > maxOf(a.top, b.top) } }) return emptyList()
        return independent.sortedWith(compareBy({ it.top }, { it.left }))
    }
}
