package com.teldavo.lychee.model

import java.util.Comparator

private class ParseTopComparator<T> : Comparator<T> {
    /**
     * Orders boxes by top alone; equal tops are left for a following comparator.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as TextBox).top, (b as TextBox).top)
}
