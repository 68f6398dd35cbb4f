/*
 * Orders HemaFieldReread elements by the top edge of their bounds, smallest top first.
 */
package com.teldavo.lychee.model

import java.util.Comparator

private class OcrFieldRereadsTopComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as HemaFieldReread).bounds.top, (b as HemaFieldReread).bounds.top)
}
