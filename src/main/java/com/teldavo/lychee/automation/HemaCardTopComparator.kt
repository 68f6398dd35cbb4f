package com.teldavo.lychee.automation

import com.teldavo.lychee.model.HemaCard

class HemaCardTopComparator : Comparator<HemaCard> {
    /**
     * Orders cards by top edge only, so equal tops compare as equal.
     */
    override fun compare(a: HemaCard, b: HemaCard): Int {
        return kotlin.comparisons.compareValues(a.bounds.top, b.bounds.top)
    }
}
