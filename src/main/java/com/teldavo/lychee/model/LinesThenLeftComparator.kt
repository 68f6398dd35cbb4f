/*
 * Adds a tie-breaker to a wrapped comparator: when it reports equality, TextBox elements are
 * ordered by ascending left edge.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class LinesThenLeftComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = previous.compare(a, b)
        // Casting to TextBox throws ClassCastException for other element types.
        return if (r != 0) r else compareValues((a as TextBox).left, (b as TextBox).left)
    }
}
