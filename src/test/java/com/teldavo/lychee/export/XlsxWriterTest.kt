package com.teldavo.lychee.export

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory

/** The parts of an .xlsx read back with the JDK's zip and XML parsers (test helper). */
internal class Workbook(input: InputStream) {
    /**
     * Every zip entry is parsed as XML and keyed by its path.
     */
    val parts: Map<String, Document> = ZipInputStream(input).use { zip ->
        generateSequence { zip.nextEntry }.associate { entry ->
            entry.name to DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(zip.readBytes().inputStream())
        }
    }
    val sheetNames = elements(parts.getValue("xl/workbook.xml"), "sheet").map { it.getAttribute("name") }
    private val styles = parts.getValue("xl/styles.xml")

    fun sheet(index: Int) = parts.getValue("xl/worksheets/sheet${index + 1}.xml")
    fun cell(sheet: Int, ref: String) = elements(sheet(sheet), "c").singleOrNull { it.getAttribute("r") == ref }
    fun value(sheet: Int, ref: String) = cell(sheet, ref)?.textContent
    fun row(sheet: Int, number: Int) = elements(sheet(sheet), "row").single { it.getAttribute("r") == number.toString() }
    fun texts(sheet: Int) = elements(sheet(sheet), "c").map { it.textContent }

    private fun xf(cell: Element) =
        elements(elements(styles, "cellXfs").single(), "xf")[cell.getAttribute("s").ifEmpty { "0" }.toInt()]

    fun format(cell: Element): String {
        // numFmtId 0 is the built-in General format, returned as "" to match a blank format on the
        // writer's side.
        val id = xf(cell).getAttribute("numFmtId")
        // Other ids are looked up among the custom numFmt elements, and single fails on a built-in
        // id.
        return if (id == "0") "" else elements(styles, "numFmt").single { it.getAttribute("numFmtId") == id }
            .getAttribute("formatCode")
    }

    fun wraps(cell: Element) = elements(xf(cell), "alignment").any { it.getAttribute("wrapText") == "1" }

    companion object {
        fun elements(node: Any, tag: String): List<Element> {
            // Document and Element each declare getElementsByTagName, hence the branch; both
            // search all descendants.
            val list = if (node is Document) node.getElementsByTagName(tag) else (node as Element).getElementsByTagName(tag)
            return (0 until list.length).map { list.item(it) as Element }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class XlsxWriterTest {
    private fun write(vararg sheets: Sheet) =
        Workbook(ByteArrayOutputStream().also { XlsxWriter.write(it, sheets.toList()) }.toByteArray().inputStream())

    @Test
    fun numbersAreWrittenAsValuesWithTheirFormatAndABlankFormatIsGeneral() {
        val book = write(
            Sheet(
                "价格", listOf("a", "b", "c"),
                listOf(listOf(Cell.Number("12.50".toBigDecimal(), "0.00\"/袋\""), Cell.Number("3".toBigDecimal(), ""), Cell.Number("1E+1".toBigDecimal()))),
            ),
        )
        val price = book.cell(0, "A2")!!
        // With no t attribute the cell holds a numeric value, not a string.
        assertEquals("", price.getAttribute("t"))
        // The value keeps the scale it was given: 12.50, not 12.5.
        assertEquals("12.50", price.textContent)
        assertEquals("0.00\"/袋\"", book.format(price))
        assertEquals("", book.format(book.cell(0, "B2")!!))
        // 1E+1 is written in plain notation as 10, and a number given no format gets 0.00.
        assertEquals("10", book.value(0, "C2"))
        assertEquals("0.00", book.format(book.cell(0, "C2")!!))
    }

    @Test
    fun xmlSpecialTextSurvivesAndBlankOrRepeatedSheetNamesAreNumbered() {
        val text = "<a href=\"x\">R&D</a>\n  第二行 'q'\u0001"
        val book = write(
            Sheet("R&D <1>", listOf(text), listOf(listOf(Cell.Text(text)))),
            Sheet("", listOf("h"), emptyList()),
            Sheet("r&d <1>", listOf("h"), emptyList()),
        )
        // The blank name and the name that repeats the first ignoring case become SheetN by
        // position.
        assertEquals(listOf("R&D <1>", "Sheet2", "Sheet3"), book.sheetNames)
        // U+0001 comes back as the OOXML escape _x0001_, while markup, quotes, the newline and
        // leading spaces are kept.
        assertEquals(text.dropLast(1) + "_x0001_", book.value(0, "A1"))
        assertEquals(text.dropLast(1) + "_x0001_", book.value(0, "A2"))
    }

    @Test
    fun layoutHonoursTitleContextHeaderRowWidthsFrozenColumnsRowHeightWrapAndFootnote() {
        val rows = listOf(listOf(Cell.Text("x"), Cell.Number("1".toBigDecimal()), Cell.Text("y")))
        val book = write(
            Sheet("t", listOf("h1", "h2", "h3"), rows, title = "标题", context = listOf("c1", "c2"),
                widths = listOf(21.25, 36.0), freezeColumns = 2, rowHeight = 32.0, fitRows = true, footnote = "尾注"),
            Sheet("plain", listOf("h1"), rows, context = listOf("hidden without title"), rowHeight = 52.0, footnote = "无"),
        )
        // The title is A1, the context lines A2 and A3, the header A8, the data row 9 and the
        // footnote A10.
        assertEquals(listOf("标题", "c1", "c2", "h1", "h2", "h3", "x", "1", "y", "尾注"), book.texts(0))
        assertEquals(listOf("A1", "A2", "A3", "A8", "C9", "A10"), listOf("标题", "c1", "c2", "h1", "y", "尾注").map { v ->
            Workbook.elements(book.sheet(0), "c").first { it.textContent == v }.getAttribute("r")
        })
        assertEquals(
            listOf("1:1:21.25", "2:2:36.0"),
            Workbook.elements(book.sheet(0), "col").map { "${it.getAttribute("min")}:${it.getAttribute("max")}:${it.getAttribute("width")}" },
        )
        val pane = Workbook.elements(book.sheet(0), "pane").single()
        // freezeColumns 2 freezes A and B, so the scrolling area starts at C1.
        assertEquals(listOf("2", "C1", "frozen"), listOf("xSplit", "topLeftCell", "state").map(pane::getAttribute))
        // rowHeight applies to the data rows; row 9 is the only one.
        assertEquals("32.0", book.row(0, 9).getAttribute("ht"))
        // fitRows turns on wrapping for the data cells.
        assertEquals(true, book.wraps(book.cell(0, "A9")!!))
        assertEquals(true, book.wraps(book.cell(0, "B9")!!))

        // Without a title the context lines are not written, so the header is row 1 and the data
        // is row 2.
        assertEquals(listOf("h1", "x", "1", "y", "无"), book.texts(1))
        assertEquals("52.0", book.row(1, 2).getAttribute("ht"))
        assertEquals(false, book.wraps(book.cell(1, "A2")!!))
        // The footnote follows the data, in row 3.
        assertEquals("无", book.value(1, "A3"))
        // With no frozen columns no pane is written.
        assertNull(Workbook.elements(book.sheet(1), "pane").singleOrNull())
    }
}
