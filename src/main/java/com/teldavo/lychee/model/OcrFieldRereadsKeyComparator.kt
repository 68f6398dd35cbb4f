/*
 * Adds a tie-breaker to a wrapped comparator: pairs it leaves equal are ordered by HemaFieldReread
 * key, ascending.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class OcrFieldRereadsKeyComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = previous.compare(a, b)
        // The key is compared only when the previous result is zero.
        return if (r != 0) r else compareValues((a as HemaFieldReread).key, (b as HemaFieldReread).key)
    }
}
