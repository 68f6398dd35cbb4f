package com.teldavo.lychee.automation

import com.teldavo.lychee.model.HemaCard

class HemaCardThenByLeftComparator(private val thisThenBy: Comparator<HemaCard>) : Comparator<HemaCard> {
    /**
     * Uses the left edge only when the wrapped comparator ties, giving row-then-column order.
     */
    override fun compare(a: HemaCard, b: HemaCard): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else kotlin.comparisons.compareValues(a.bounds.left, b.bounds.left)
    }
}
