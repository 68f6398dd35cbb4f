/*
 * Adds a tie-breaker to a wrapped comparator: equal (TextBox, Int) pairs are ordered by the Int,
 * largest first.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class VisualAnchorThenNegSecondComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = previous.compare(a, b)
        // Negation reverses the order: seconds 3 and 5 become -3 and -5, so 5 sorts first.
        return if (r != 0) r else compareValues(
            -(a as Pair<TextBox, Int>).second,
            -(b as Pair<TextBox, Int>).second
        )
    }
}
