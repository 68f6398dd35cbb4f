package com.teldavo.lychee.automation

import com.teldavo.lychee.model.HemaNode

class HemaNodeLastPathComparator : Comparator<HemaNode> {
    /**
     * Compares only the last path element; an empty path throws.
     */
    override fun compare(a: HemaNode, b: HemaNode): Int {
        return kotlin.comparisons.compareValues(a.path.last(), b.path.last())
    }
}
