/*
 * Scrolls the target of a usage-tour step into view; getValue throws if that target has no
 * registered requester.
 */
package com.teldavo.lychee

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import com.teldavo.lychee.ui.TourTarget
import com.teldavo.lychee.ui.UsageTourStep

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun scrollTourTarget(tourRequesters: Map<TourTarget, BringIntoViewRequester>, step: UsageTourStep) {
    tourRequesters.getValue(step.target).bringIntoView()
}
