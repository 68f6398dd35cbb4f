package com.teldavo.lychee.model

import java.util.Comparator

private class TradesFirstComparator<T> : Comparator<T> {
    /**
     * Orders triples by first ascending; second and the string play no part.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Triple<Int, Int, String>).first, (b as Triple<Int, Int, String>).first)
}
