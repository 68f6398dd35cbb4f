/*
 * Orders (range, text) pairs by text length, longest first, because b is compared before a.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class TitleWordsLengthComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<IntRange, String>).second.length, (a as Pair<IntRange, String>).second.length)
}
