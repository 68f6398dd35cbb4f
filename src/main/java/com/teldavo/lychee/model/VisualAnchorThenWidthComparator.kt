/*
 * Adds a tie-breaker to a wrapped comparator: equal (TextBox, Int) pairs are ordered by box width,
 * narrowest first.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class VisualAnchorThenWidthComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = previous.compare(a, b)
        // Width is right minus left, so left 10 and right 40 give 30.
        return if (r != 0) r else compareValues(
            (a as Pair<TextBox, Int>).first.right - a.first.left,
            (b as Pair<TextBox, Int>).first.right - b.first.left
        )
    }
}
