package com.teldavo.lychee.model

import java.util.Comparator

private class TradesThenFirstComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = previous.compare(a, b)
        // When previous ties, the smaller first wins, so equal spans keep position order.
        return if (r != 0) r else compareValues((a as Triple<Int, Int, String>).first, (b as Triple<Int, Int, String>).first)
    }
}
