/*
 * Adds a tie-breaker to a wrapped comparator: rereads it leaves equal are ordered by the left edge
 * of their bounds.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class OcrFieldRereadsLeftComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = previous.compare(a, b)
        // For example, lefts 12 and 30 return negative, so 12 comes first.
        return if (r != 0) r else compareValues((a as HemaFieldReread).bounds.left, (b as HemaFieldReread).bounds.left)
    }
}
