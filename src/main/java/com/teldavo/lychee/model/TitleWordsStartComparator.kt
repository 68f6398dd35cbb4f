package com.teldavo.lychee.model

import java.util.Comparator

private class TitleWordsStartComparator<T> : Comparator<T> {
    /**
     * Orders pairs by the range's first index, earliest first; the string is ignored.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<IntRange, String>).first.first, (b as Pair<IntRange, String>).first.first)
}
