package com.teldavo.lychee.ui

/**
 * One tour card: the tab it is shown on, the target it highlights, its text and the section the
 * section menu groups it under.
 */
data class UsageTourStep(
    val tab: Int,
    val target: TourTarget,
    val title: String,
    val body: String,
    val section: String,
)
