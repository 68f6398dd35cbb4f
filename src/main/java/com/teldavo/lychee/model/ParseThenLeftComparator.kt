package com.teldavo.lychee.model

import java.util.Comparator

private class ParseThenLeftComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = previous.compare(a, b)
        // Ties on previous resolve by left, so same-top boxes read left first.
        return if (r != 0) r else compareValues((a as TextBox).left, (b as TextBox).left)
    }
}
