/*
 * Orders (TextBox, Int) pairs by the top edge of their box, smallest first.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class VisualAnchorTopComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<TextBox, Int>).first.top, (b as Pair<TextBox, Int>).first.top)
}
