/*
 * Prepares and shows one step of a guided usage tour over a Compose screen. runTour reads the
 * requested step and fades a cover in. It then switches the tab and sets the expansion and
 * visibility flags so the step's target gets composed, and scrolls the matching lazy list to the
 * item that holds it. Next it waits for the target's layout anchor, asks it into view and reads
 * its bounds. Only if the same step is still requested does it publish the index and bounds and
 * fade the cover out.
 */
package com.teldavo.lychee

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import com.teldavo.lychee.automation.CollectionState
import com.teldavo.lychee.model.ProductRow
import com.teldavo.lychee.ui.TourTarget
import com.teldavo.lychee.ui.awaitTourAttachment
import com.teldavo.lychee.ui.awaitTourBounds
import com.teldavo.lychee.ui.UsageTourSteps
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only reads and writes the state holders it is given; visibleRows and collectionState are only
 * read.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class TourStepRunner(
    private val tourCover: Animatable<Float, AnimationVector1D>,
    private val tourAnchors: MutableMap<TourTarget, LayoutCoordinates>,
    private val collectionList: LazyListState,
    private val resultList: LazyListState,
    private val visibleRows: List<Pair<ProductRow, Boolean>>,
    private val settingsList: LazyListState,
    private val tourIndex: MutableIntState,
    private val preparingTour: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val tourContentTarget: MutableState<TourTarget?>,
    private val tourOriginAdvanced: MutableState<Boolean>,
    private val advancedExpanded: MutableState<Boolean>,
    private val tourOriginSearch: MutableState<Boolean>,
    private val searchVisible: MutableState<Boolean>,
    private val batchesExpanded: MutableState<Boolean>,
    private val tourOriginStatus: MutableState<Boolean>,
    private val statusExpanded: MutableState<Boolean>,
    private val collectionState: State<CollectionState>,
    private val tourRequesters: Map<TourTarget, BringIntoViewRequester>,
    private val presentedTourIndex: MutableIntState,
    private val presentedTourBounds: MutableState<Rect?>,
) {
    suspend fun runTour() {
        val requestedIndex = tourIndex.intValue
        // An index outside UsageTourSteps returns at once, leaving the cover and every flag
        // unchanged.
        val step = UsageTourSteps.getOrNull(requestedIndex) ?: return
        preparingTour.value = true
        tourCover.animateTo(1f, tween(120))
        // Anchors are cleared only when the tab really changes, so coordinates recorded on the old
        // tab cannot be awaited or measured for this step.
        if (tab.intValue != step.tab) tourAnchors.clear()
        tab.intValue = step.tab
        tourContentTarget.value = step.target
        // Each of these flags is forced on for its own target; for any other target it falls back
        // to the matching tourOrigin flag.
        advancedExpanded.value = step.target == TourTarget.ADVANCED_OPTIONS || tourOriginAdvanced.value
        searchVisible.value = step.target == TourTarget.RESULTS_SEARCH || tourOriginSearch.value
        batchesExpanded.value = false
        statusExpanded.value = step.target == TourTarget.SETTINGS_STATUS || tourOriginStatus.value
        // Waits one frame so the tab and flag changes reach composition before the scroll indices
        // below, which depend on them, are used.
        withFrameNanos {}
        when (step.target) {
            TourTarget.SERVICE, TourTarget.COLLECTION_STATUS -> collectionList.scrollToItem(0)
            // A running or identified collection run adds one item above, so KEYWORDS scrolls to
            // item 2 instead of 1.
            TourTarget.KEYWORDS, TourTarget.QUICK_KEYWORDS -> collectionList.scrollToItem(if (collectionState.value.running || collectionState.value.runId.isNotBlank()) 2 else 1)
            TourTarget.TASK_OPTIONS, TourTarget.ADVANCED_OPTIONS, TourTarget.CONSENT -> collectionList.scrollToItem(if (collectionState.value.running || collectionState.value.runId.isNotBlank()) 3 else 2)
            TourTarget.RESULTS_SEARCH -> resultList.scrollToItem(0)
            TourTarget.RESULTS_FILTER -> resultList.scrollToItem(if (searchVisible.value) 1 else 0)
            TourTarget.RESULT_ITEM -> resultList.scrollToItem(if (searchVisible.value) 2 else 1)
            // Example: search visible and 5 rows gives 2 + 5 = 7; with no rows the count is raised
            // to 1, giving 3.
            TourTarget.EXPORT -> resultList.scrollToItem((if (searchVisible.value) 2 else 1) + visibleRows.size.coerceAtLeast(1))
            TourTarget.SETTINGS_SERVICE -> settingsList.scrollToItem(0)
            TourTarget.SETTINGS_CONSENT -> settingsList.scrollToItem(1)
            TourTarget.SETTINGS_HELP -> settingsList.scrollToItem(2)
            TourTarget.SETTINGS_LOGS -> settingsList.scrollToItem(3)
            TourTarget.SETTINGS_STATUS -> settingsList.scrollToItem(4)
            else -> {}
        }
        awaitTourAttachment(tourAnchors, step.target)
        // A missing requester skips this; a request still unfinished after 1.5 s is dropped and
        // the step goes on.
        withTimeoutOrNull(1_500L) { tourRequesters[step.target]?.bringIntoView() }
        val bounds = awaitTourBounds(tourAnchors, step.target)
        // Throws if the coroutine was cancelled, so a cancelled run publishes nothing.
        currentCoroutineContext().ensureActive()
        // The user may have moved to another step while this one was being prepared
        if (requestedIndex != tourIndex.intValue) return
        // Index and bounds are published before the cover fades, so the step's details are set
        // while it is still hidden.
        presentedTourIndex.intValue = requestedIndex
        presentedTourBounds.value = bounds
        tourCover.animateTo(0f, tween(180))
        preparingTour.value = false
    }
}
