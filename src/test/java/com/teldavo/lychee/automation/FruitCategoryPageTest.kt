package com.teldavo.lychee.automation

import com.teldavo.lychee.model.TextBox
import org.junit.Assert.assertEquals
import org.junit.Test

class FruitCategoryPageTest {
    private val width = 1000
    private val height = 2000
    /**
     * The whole frame starts white; only the filled areas differ.
     */
    private val pixels = IntArray(width * height) { 0xFFFFFFFF.toInt() }

    private fun fill(left: Int, top: Int, right: Int, bottom: Int, color: Int) {
        for (y in top until bottom) for (x in left until right) pixels[y * width + x] = color
    }

    @Test
    fun cardRowsAreCutAtTheGreyGapsBetweenCardsAndNotAtThinShadows() {
        val green = 0xFF00C060.toInt()
        val grey = 0xFFF0F0F0.toInt()
        val header = TextBox("水果鲜花", 20, 100, 300, 160)
        val lychee = TextBox("荔枝", 20, 300, 200, 340)
        fill(header.left, header.top, header.right, header.bottom, green)
        fill(lychee.left, lychee.top, lychee.right, lychee.bottom, green)
        // Three 12 px gaps between cards, and a 2 px shadow inside the second card.
        for (top in listOf(600, 1000, 1400)) fill(0, top, width, top + 12, grey)
        // This 2 px grey band at y 800 must not split the second row (602 to 1000).
        fill(0, 800, width, 802, grey)
        val boxes = listOf(header, lychee, TextBox("热带水果", 20, 400, 200, 440), TextBox("进口水果", 20, 500, 200, 540))

        // The rows span x 500 to 1000, right of the category labels at x 20 to 300.
        val frame = FruitCategoryPage.detect(boxes, pixels, width, height)!!

        // Of the listed categories only 荔枝 is painted green, and the green header 水果鲜花 is not
        // taken as the selection.
        assertEquals("荔枝", frame.selected)
        assertEquals(
            listOf(
                ScreenCardDetector.Region(500, 186, 1000, 600),
                ScreenCardDetector.Region(500, 602, 1000, 1000),
                ScreenCardDetector.Region(500, 1002, 1000, 1400),
                ScreenCardDetector.Region(500, 1402, 1000, 1950),
            ),
            frame.rows,
        )
    }
}
