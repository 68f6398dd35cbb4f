package com.teldavo.lychee.model

import java.util.Comparator

private class LinesSortedTopComparator<T> : Comparator<T> {
    /**
     * Same top-ascending ordering, applied to LycheeParser.Line instead of TextBox.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as LycheeParser.Line).top, (b as LycheeParser.Line).top)
}
