/*
 * Describes one exported sheet: headers, cell rows, and optional title, context, layout and
 * footnote settings.
 */
package com.teldavo.lychee.export

data class Sheet(
    val name: String,
    val headers: List<String>,
    val rows: List<List<Cell>>,
    val title: String = "",
    val context: List<String> = emptyList(),
    val widths: List<Double> = emptyList(),
    val freezeColumns: Int = 0,
    val rowHeight: Double = 52.0,
    val fitRows: Boolean = false,
    val footnote: String = "",
) {
    /**
     * The header row is 1 when the title is blank and 8 otherwise.
     */
    val headerRow: Int get() = if (title.isBlank()) 1 else 8
}
