package com.teldavo.lychee.model

import java.util.Comparator

private class LinesLambdaLeftComparator2<T> : Comparator<T> {
    /**
     * Same left-only ordering as LinesLambdaLeftComparator1; top plays no part either.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as TextBox).left, (b as TextBox).left)
}
