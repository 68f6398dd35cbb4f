package com.teldavo.lychee.automation

class ResultTileThenByLeftComparator(private val thisThenBy: Comparator<HemaUiParser.ResultTile>) : Comparator<HemaUiParser.ResultTile> {
    /**
     * Uses the left edge only when the wrapped comparator ties, giving row-then-column order.
     */
    override fun compare(a: HemaUiParser.ResultTile, b: HemaUiParser.ResultTile): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else kotlin.comparisons.compareValues(a.bounds.left, b.bounds.left)
    }
}
