/*
 * Holds the collector UI's fixed colour palette as opaque ARGB constants, with Accent and Warning
 * each paired with a lighter Soft variant.
 */
package com.teldavo.lychee.ui

import androidx.compose.ui.graphics.Color

internal object CollectorColors {
    val Background = Color(0xFFF1F3F5)
    val Surface = Color(0xFFFBFCFD)
    val Divider = Color(0xFFE0E4E8)
    val Accent = Color(0xFF3266B1)
    val AccentSoft = Color(0xFFE9EFF8)
    val Ink = Color(0xFF263342)
    val Muted = Color(0xFF677486)
    val Warning = Color(0xFF895722)
    val WarningSoft = Color(0xFFF8EFDF)
}
