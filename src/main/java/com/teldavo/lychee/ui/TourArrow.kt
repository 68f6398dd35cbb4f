/*
 * Holds an arrow's start and end points as Compose Offsets.
 */
package com.teldavo.lychee.ui

import androidx.compose.ui.geometry.Offset

internal data class TourArrow(
    val start: Offset,
    val end: Offset,
)
