package com.teldavo.lychee.model

import java.util.Comparator

private class FruitKindDescendingComparator<T> : Comparator<T> {
    /**
     * Longer spans (end minus start) sort first, e.g. span 4 before 2; elements must be FruitWord.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as HemaProductParser.FruitWord).end - b.start, (a as HemaProductParser.FruitWord).end - a.start)
}
