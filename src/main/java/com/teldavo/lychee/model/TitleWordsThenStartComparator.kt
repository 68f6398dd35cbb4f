/*
 * Adds a tie-breaker to a wrapped comparator, ordering equal pairs by the start of their range.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class TitleWordsThenStartComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = previous.compare(a, b)
        // For example, ranges 4..7 and 0..3 with equal prior results place 0..3 first.
        return if (r != 0) r else compareValues((a as Pair<IntRange, String>).first.first, (b as Pair<IntRange, String>).first.first)
    }
}
