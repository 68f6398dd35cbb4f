package com.teldavo.lychee.automation

class ResultTileTopComparator : Comparator<HemaUiParser.ResultTile> {
    /**
     * Orders tiles by top edge only, so equal tops compare as equal.
     */
    override fun compare(a: HemaUiParser.ResultTile, b: HemaUiParser.ResultTile): Int {
        return kotlin.comparisons.compareValues(a.bounds.top, b.bounds.top)
    }
}
