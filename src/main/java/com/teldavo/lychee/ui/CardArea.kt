/*
 * Pairs a rectangle with the CardEdge region it stands for.
 */
package com.teldavo.lychee.ui

import androidx.compose.ui.geometry.Rect

internal data class CardArea(
    val bounds: Rect,
    val edge: CardEdge,
)

internal enum class CardEdge { Top, Bottom, Center }
