/*
 * Orders TextBox elements by ascending top edge; non-TextBox elements fail the cast.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class LinesTopComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as TextBox).top, (b as TextBox).top)
}
