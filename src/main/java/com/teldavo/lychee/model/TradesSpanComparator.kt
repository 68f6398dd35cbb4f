package com.teldavo.lychee.model

import java.util.Comparator

private class TradesSpanComparator<T> : Comparator<T> {
    /**
     * Wider spans (second minus first) sort first, e.g. 3..9 before 3..5.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as Triple<Int, Int, String>).second - b.first, (a as Triple<Int, Int, String>).second - a.first)
}
