package com.teldavo.lychee.ui

import androidx.compose.ui.geometry.Rect

/**
 * Pairs a rectangle with the CardEdge it is tagged as.
 */
private data class CardArea(
    val bounds: Rect,
    val edge: CardEdge,
)

private enum class CardEdge { Top, Bottom, Center }
