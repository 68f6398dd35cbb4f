package com.teldavo.lychee.ui

import androidx.compose.ui.geometry.Rect

/**
 * Keeps the last known non-null target, so a momentarily missing target keeps the previous placement.
 */
internal class TourPlacementMemory {
    private var lastTarget: Rect? = null

    fun resolve(current: Rect?): Rect? {
        // A null input never clears the memory. The result is null only until the first non-null
        // target.
        if (current != null) lastTarget = current
        return lastTarget
    }
}
