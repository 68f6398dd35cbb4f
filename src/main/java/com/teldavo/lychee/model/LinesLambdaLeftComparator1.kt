package com.teldavo.lychee.model

import java.util.Comparator

private class LinesLambdaLeftComparator1<T> : Comparator<T> {
    /**
     * Orders boxes by left only; top plays no part in this comparison.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as TextBox).left, (b as TextBox).left)
}
