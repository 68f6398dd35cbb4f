/*
 * Each call handles one guide step, and the steps happen in a fixed order: cover the screen,
 * update the activity's guide page, target and draft, scroll, and wait for the target anchor to
 * attach and report its bounds. Only then does it uncover the screen and keep following the
 * bounds. It relies on state held by the activity (guideIndex, guideActive, guideAnchors,
 * guideRequesters), so a step is dropped if that state changes during a suspension.
 */
package com.teldavo.lychee.integration

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import com.teldavo.lychee.ui.awaitTourAttachment
import com.teldavo.lychee.ui.awaitTourBounds
import com.teldavo.lychee.ui.followTourBounds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 处理当前新手引导步骤的转场和坐标跟随。函数根据 `guideIndex` 先遮罩列表，
 * 再切换内部页并滚动到目标，在目标坐标确定后显示高亮。引导结束时，
 * 若不处于使用教程模式，会恢复切换前的列表位置。
 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun SystemImportActivity.runGuideTourLoop(
    cover: Animatable<Float, AnimationVector1D>,
    guideSteps: List<ImportGuideStep>,
    listState: LazyListState,
    guideTransitioning: MutableState<Boolean>,
    savedListPosition: IntArray,
    renderedGuideBounds: MutableState<Rect?>,
    renderedGuideIndex: MutableIntState
) {
    // While the guide is inactive, the cover is snapped fully opaque and guideTransitioning stays
    // true. The saved index [0] and offset [1] are restored within one second.
    if (!guideActive) {
        cover.snapTo(1f)
        guideTransitioning.value = true
        if (!usageTourMode) {
            withTimeoutOrNull(1_000) {
                listState.scrollToItem(savedListPosition[0], savedListPosition[1])
            }
        }
        return
    }
    // Until the data is ready, nothing is covered or marked as transitioning.
    if (!guideDataReady) return
    // The index is captured here so the check below can spot a step change that happens during any
    // suspension.
    val requestedIndex = guideIndex
    guideTransitioning.value = true
    cover.animateTo(1f, tween(140))
    val step = guideSteps[requestedIndex]
    if (guidePage != step.page) guidePage = step.page
    guideContentTarget = step.target
    guideDraft = guidePreviewEntry().draft
    // Waiting one frame lets the new page and content compose before the scroll targets items in
    // them.
    withFrameNanos { }
    // EVIDENCE scrolls to item 2 and every other target scrolls to the top. Backend steps leave
    // the list alone.
    if (step.page != ImportGuidePage.BACKEND) {
        listState.scrollToItem(
            if (step.target == ImportGuideTarget.EVIDENCE) 2 else 0,
            0
        )
    }
    // MODIFY highlights the preview card instead when the preview status is not DRAFT, APPROVED or
    // FAILED.
    val resolvedTarget = if (step.target == ImportGuideTarget.MODIFY &&
        guidePreviewEntry().status !in setOf(
            ImportStatus.DRAFT,
            ImportStatus.APPROVED,
            ImportStatus.FAILED
        )
    ) {
        ImportGuideTarget.PREVIEW_CARD
    } else {
        step.target
    }
    // 先等待目标挂载，再把它滚入可见区域并读取坐标。
    if (awaitTourAttachment(guideAnchors, resolvedTarget)) {
        withTimeoutOrNull(1_200) {
            guideRequesters.getValue(resolvedTarget).bringIntoView()
        }
    }
    val targetBounds = awaitTourBounds(guideAnchors, resolvedTarget)
    currentCoroutineContext().ensureActive()
    // A stale request returns with the cover and transition flag unchanged, so the run for the
    // newer step handles them.
    if (guideIndex != requestedIndex || !guideActive) {
        return
    }
    // 此后只通过回调更新绘制坐标，不再滚动页面。
    renderedGuideBounds.value = targetBounds
    renderedGuideIndex.intValue = requestedIndex
    cover.animateTo(0f, tween(180))
    guideTransitioning.value = false
    followTourBounds(guideAnchors, resolvedTarget) { renderedGuideBounds.value = it }
}
