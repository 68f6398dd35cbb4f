package com.teldavo.lychee.model

import java.util.Comparator

private class FruitKindThenByComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = previous.compare(a, b)
        // When previous ties, the earlier start wins, so equal spans keep text order.
        return if (result != 0) result else compareValues(
            (a as HemaProductParser.FruitWord).start,
            (b as HemaProductParser.FruitWord).start
        )
    }
}
