/*
 * Draws a guided-tour overlay: a dark cover with a rounded cut-out around the current step's
 * on-screen target, an outline and arrow pointing at it, and a floating card holding the step's
 * text and navigation buttons. Screens report element rectangles in root coordinates through
 * tourTarget, and the caller passes the current one into UsageTourOverlay as targetBounds. The
 * overlay shifts those bounds into its own space, then pads and clips them with visibleBounds.
 * tourCardArea picks a free region for the card, and tourArrow links the card to the target.
 * Moving between steps, jumping to a section and closing are all left to the caller's callbacks.
 */
package com.teldavo.lychee.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Default step list, built positionally, so each argument's order must match UsageTourStep's
 * constructor. The overlay groups steps by their section value and jumps to the first step of a
 * section, so list order decides where a section jump lands.
 */
val UsageTourSteps = listOf(
    UsageTourStep(
        0,
        TourTarget.COLLECTION_ACTION,
        "准备并开始采集",
        "先在盒马登录并选好配送点，在“设置”开启无障碍服务并确认授权。选择水果或填写搜索词，设置采集上限后点“开始采集”。运行中可暂停、继续，或停止并保存。采集时保持手机解锁；重新核对价格时关闭历史跳过。",
        "采集",
    ),
    UsageTourStep(
        1,
        TourTarget.BATCHES,
        "选择批次，筛选并导出结果",
        "点标题下的批次时间切换历史记录，先核对采集时间、配送点和状态。按“全部 / 有效 / 待核验”筛选，或搜索名称、品牌、品种；展开商品可查看采集依据。“保存 Excel”和“分享”导出当前批次。",
        "结果",
    ),
    UsageTourStep(
        1,
        TourTarget.IMPORT_PREVIEW,
        "左右预览，一次导入整批",
        "点“预览并导入系统”，在 App 内左右滑动查看本批全部商品，有错再点“修改”。核对包装价、净重及元/市斤报价后，点一次底部“一键导入 N 条”连续保存整批就绪记录。荔枝、龙眼支持录入；收购商按固定格式“爬虫测试-地区”自动填写。",
        "整批导入",
    ),
    UsageTourStep(
        1,
        TourTarget.NAV_SYSTEM,
        "在“系统”完成登录",
        "底部“系统”直接打开管理系统后台，由本人完成登录。导入等待登录时，完成登录后会续接本次请求；取消、离开或重建页面后，回到导入预览再次点击。保存结果未知时先到后台核验，确认后再处理该条记录。",
        "系统",
    ),
    UsageTourStep(
        3,
        TourTarget.SETTINGS_LOGS,
        "设置与日志：按需排查",
        "“设置”集中提供服务、授权、使用帮助和任务状态。遇到问题先记下操作与时间，再打开“运行日志”，筛选警告或错误、展开详情，保存或分享完整日志。主教程到这里结束；导入页和日志页的“如何使用”可按需查看。",
        "设置与日志",
    ),
)

/**
 * Calls the callback with the element's root-space bounds every time it is globally positioned,
 * not only once. The callback therefore runs on each layout pass and should only store the
 * rectangle.
 */
fun Modifier.tourTarget(
    target: TourTarget,
    callback: (target: TourTarget, bounds: Rect) -> Unit,
): Modifier = onGloballyPositioned { callback(target, it.boundsInRoot()) }

/**
 * stepIndex is clamped to the list, so an out-of-range index shows the first or last step instead
 * of failing. targetBounds are root coordinates; null, empty or off-screen bounds give a centred
 * card with no cut-out or arrow. navigationEnabled gates the section menu and the previous/next
 * buttons, but not Close or the back gesture.
 */
@Composable
fun UsageTourOverlay(
    stepIndex: Int,
    steps: List<UsageTourStep> = UsageTourSteps,
    targetBounds: Rect?,
    coverAlpha: Float = 0f,
    navigationEnabled: Boolean = true,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onExit: () -> Unit,
    onSelectSection: ((startIndex: Int) -> Unit)? = null,
    nextLabel: String? = null,
) {
    // Returning on an empty list also keeps the coerceIn below from getting an upper bound of -1,
    // which would throw.
    if (steps.isEmpty()) return
    // Example: stepIndex 7 with five steps shows index 4, and -1 shows index 0.
    val safeStepIndex = stepIndex.coerceIn(0, steps.lastIndex)
    val step = steps[safeStepIndex]
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val insets = WindowInsets.safeDrawing
    // Root position of the overlay's top-left, set by onGloballyPositioned below and used to move
    // root-space target bounds into overlay space. Until the first layout it is zero, which
    // assumes the overlay sits at the root origin.
    var hostOrigin by remember { mutableStateOf(Offset.Zero) }
    var sectionMenuExpanded by remember { mutableStateOf(false) }
    val explanationScrollState = rememberScrollState()
    // Values outside 0..1 are clamped; 0 means the extra ink cover is not drawn at all.
    val dimAlpha = coverAlpha.coerceIn(0f, 1f)
    // Each distinct section paired with the index of its first step, in list order; sections A, B,
    // B, C give (A,0), (B,1), (C,3).
    val sections = remember(steps) {
        steps.mapIndexed { index, item -> item.section to index }
            .distinctBy { (section, _) -> section }
    }
    // Indices of every step in the current step's section, used for the in-section counter on the
    // card.
    val sectionIndices = remember(steps, step.section) {
        steps.indices.filter { index -> steps[index].section == step.section }
    }
    // 1-based position within the section; with sections A, B, B, C and step index 2,
    // sectionIndices is [1, 2] and this is 2. The current step is always in its own section's
    // list, so indexOf never returns -1 here.
    val localSectionIndex = sectionIndices.indexOf(safeStepIndex) + 1

    // The system back gesture closes the whole tour instead of going to the previous step.
    BackHandler(onBack = onExit)
    // On each step change the explanation scrolls back to its top and any open section menu
    // closes, so a new step never opens mid-text.
    LaunchedEffect(safeStepIndex, steps) {
        explanationScrollState.scrollTo(0)
        sectionMenuExpanded = false
    }
    // Closes an open menu when navigation is switched off, since its items become disabled.
    LaunchedEffect(navigationEnabled) {
        if (!navigationEnabled) sectionMenuExpanded = false
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { hostOrigin = it.boundsInRoot().topLeft }
            .semantics(mergeDescendants = false) {
                // paneTitle exposes the overlay as a named pane to accessibility services;
                // isTraversalGroup keeps its children read together.
                paneTitle = "使用引导"
                isTraversalGroup = true
            },
    ) {
        // All placement below works in pixels of this box, taken from its incoming constraints.
        val hostWidth = constraints.maxWidth.toFloat()
        val hostHeight = constraints.maxHeight.toFloat()
        // Margin from the safe area, distance between target and card region, padding around the
        // cut-out, and corner radius of the cut-out and card.
        val edgePadding = with(density) { 16.dp.toPx() }
        val gap = with(density) { 40.dp.toPx() }
        val highlightPadding = with(density) { 6.dp.toPx() }
        val radius = with(density) { 18.dp.toPx() }
        val fullBounds = Rect(0f, 0f, hostWidth, hostHeight)
        // Subtracting hostOrigin moves the rectangle into overlay space; visibleBounds then pads
        // it and clips it to the overlay, or yields null when nothing of it is visible.
        val rawTarget = targetBounds
            ?.translate(-hostOrigin)
            ?.let { bounds -> visibleBounds(bounds, fullBounds, highlightPadding) }

        // Resolves the rectangle the card is placed against; reset when the host size changes.
        val targetMemory = remember(hostWidth, hostHeight) { TourPlacementMemory() }
        // From here on target, not rawTarget, drives the cut-out, card placement and arrow.
        val target = targetMemory.resolve(rawTarget)
        // System insets plus the 16dp margin, with each edge held to its side of the centre line
        // so the rectangle never inverts. Example: width 1000px and 600px of left inset plus
        // margin gives left 500, while right is at least 500, so the area is empty rather than
        // negative.
        val safeBounds = Rect(
            left = (insets.getLeft(density, layoutDirection) + edgePadding).coerceAtMost(hostWidth / 2f),
            top = (insets.getTop(density) + edgePadding).coerceAtMost(hostHeight / 2f),
            right = (hostWidth - insets.getRight(density, layoutDirection) - edgePadding)
                .coerceAtLeast(hostWidth / 2f),
            bottom = (hostHeight - insets.getBottom(density) - edgePadding)
                .coerceAtLeast(hostHeight / 2f),
        )
        // Minimum card size in px; the height grows with font scale up to 1.8 times, so 220dp at
        // font scale 2.0 becomes 396dp. It is capped at the safe height before use, so a short
        // screen can still find a region.
        val minCardWidth = with(density) { 280.dp.toPx() }
        val minCardHeight = with(density) { 220.dp.toPx() } *
            density.fontScale.coerceIn(1f, 1.8f)
        val cardArea = tourCardArea(
            safeBounds = safeBounds,
            target = target,
            gap = gap,
            minCardWidth = minCardWidth,
            minCardHeight = minOf(minCardHeight, safeBounds.height),
        )
        // Card width is at most 480dp and never wider than its region; the 1px floor keeps a
        // positive size when the region collapses.
        val cardWidth = minOf(with(density) { 480.dp.toPx() }, cardArea.bounds.width)
            .coerceAtLeast(1f)
        // 340dp grows with font scale only up to 1.3 times, then is trimmed to the region's
        // height.
        val preferredCardHeight = with(density) { 340.dp.toPx() } *
            density.fontScale.coerceIn(1f, 1.3f)
        val cardHeight = minOf(preferredCardHeight, cardArea.bounds.height).coerceAtLeast(1f)
        // The card is centred horizontally in its region; vertically it hugs the edge nearest the
        // target, so a region above the target is bottom-anchored and a region below is
        // top-anchored.
        val targetLeft = cardArea.bounds.left + (cardArea.bounds.width - cardWidth) / 2f
        val targetTop = when (cardArea.edge) {
            CardEdge.Top -> cardArea.bounds.top
            CardEdge.Bottom -> cardArea.bounds.bottom - cardHeight
            CardEdge.Center -> cardArea.bounds.top + (cardArea.bounds.height - cardHeight) / 2f
        }
        // The card jumps without animation while the cover is almost opaque.
        val animatedCardOrigin by animateOffsetAsState(
            targetValue = Offset(targetLeft, targetTop),
            animationSpec = tween(durationMillis = if (dimAlpha > 0.98f) 0 else 160),
            label = "usageTourCardPosition",
        )
        // Holds the animated position inside the safe area. maxOf keeps the range ordered when the
        // card is larger than the safe area, pinning it to the left or top edge instead of making
        // coerceIn throw.
        val cardOrigin = Offset(
            x = animatedCardOrigin.x.coerceIn(
                safeBounds.left,
                maxOf(safeBounds.left, safeBounds.right - cardWidth),
            ),
            y = animatedCardOrigin.y.coerceIn(
                safeBounds.top,
                maxOf(safeBounds.top, safeBounds.bottom - cardHeight),
            ),
        )
        // Built from the clamped animated origin, so the arrow follows the card while it moves.
        val cardBounds = Rect(
            left = cardOrigin.x,
            top = cardOrigin.y,
            right = cardOrigin.x + cardWidth,
            bottom = cardOrigin.y + cardHeight,
        )
        // Arrow only when a target is shown; the 7dp gap keeps its start off the card, and radius
        // keeps its ends off rounded corners.
        val arrow = target?.let { bounds ->
            tourArrow(
                card = cardBounds,
                target = bounds,
                gap = with(density) { 7.dp.toPx() },
                corner = radius,
            )
        }

        // clearAndSetSemantics hides the drawing from accessibility, and the empty pointerInput
        // makes the canvas a pointer-input target.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clearAndSetSemantics {}
                .pointerInput(Unit) {},
        ) {
            // The even-odd fill of the full rectangle plus the rounded target leaves the target as
            // a hole, so it stays visible through the 64% black dim.
            val dim = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(fullBounds)
                target?.let { bounds -> addRoundRect(RoundRect(bounds, CornerRadius(radius))) }
            }
            drawPath(dim, Color.Black.copy(alpha = 0.64f))

            // Outlines the cut-out with the card's surface color and the same corner radius.
            target?.let { bounds ->
                drawRoundRect(
                    color = CollectorColors.Surface,
                    topLeft = bounds.topLeft,
                    size = bounds.size,
                    cornerRadius = CornerRadius(radius),
                    style = Stroke(width = with(density) { 2.dp.toPx() }),
                )
            }

            // tourArrow only returns arrows longer than a non-negative gap, so length is positive
            // and the divisions below are safe.
            arrow?.let { line ->
                val dx = line.end.x - line.start.x
                val dy = line.end.y - line.start.y
                val length = sqrt(dx * dx + dy * dy)
                // Head is 11dp long, or 45% of the shaft when the shaft is short.
                val headLength = minOf(with(density) { 11.dp.toPx() }, length * 0.45f)
                val unit = Offset(dx / length, dy / length)
                val headBase = line.end - (unit * headLength)
                val wingSpread = headLength * 0.6f
                // Wings sit on the perpendicular at 0.6 of the head length; a rightward shaft with
                // an 11px head has its base 11px before the tip and wings 6.6px above and below
                // it.
                val leftWing = headBase + Offset(-unit.y * wingSpread, unit.x * wingSpread)
                val rightWing = headBase + Offset(unit.y * wingSpread, -unit.x * wingSpread)
                val primaryStroke = with(density) { 5.dp.toPx() }
                val contourStroke = with(density) { 2.5f.dp.toPx() }
                // Each segment is drawn twice, a wide surface-colored stroke and a thinner accent
                // stroke on top, so the arrow reads as outlined against the dim.
                listOf(
                    line.start to line.end,
                    leftWing to line.end,
                    rightWing to line.end,
                ).forEach { (start, end) ->
                    drawLine(
                        color = CollectorColors.Surface,
                        start = start,
                        end = end,
                        strokeWidth = primaryStroke,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = CollectorColors.Accent,
                        start = start,
                        end = end,
                        strokeWidth = contourStroke,
                        cap = StrokeCap.Round,
                    )
                }
            }

            // Covers the whole overlay with ink at the requested opacity.
            if (dimAlpha > 0f) {
                drawRect(color = CollectorColors.Ink.copy(alpha = dimAlpha))
            }
        }

        // Placed by a pixel offset from cardOrigin; the pixel width and height are converted back
        // to dp for sizing.
        Surface(
            modifier = Modifier
                .offset { IntOffset(cardOrigin.x.roundToInt(), cardOrigin.y.roundToInt()) }
                .width(with(density) { cardWidth.toDp() })
                .height(with(density) { cardHeight.toDp() }),
            shape = RoundedCornerShape(18.dp),
            color = CollectorColors.Surface,
            contentColor = CollectorColors.Ink,
            shadowElevation = 8.dp,
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Polite live region makes accessibility services announce the counter when
                    // the step changes. The second line appears only when the current section has
                    // more than one step.
                    Text(
                        text = if (sectionIndices.size == 1) {
                            "第 ${safeStepIndex + 1} / ${steps.size} 步"
                        } else {
                            "第 ${safeStepIndex + 1} / ${steps.size} 步\n本区 $localSectionIndex / ${sectionIndices.size}"
                        },
                        modifier = Modifier.weight(1f).semantics(mergeDescendants = false) {
                            liveRegion = LiveRegionMode.Polite
                        },
                        style = MaterialTheme.typography.labelMedium,
                        color = CollectorColors.Muted,
                    )
                    // Close stays enabled even while navigation is disabled.
                    TextButton(
                        onClick = onExit,
                        modifier = Modifier.heightIn(min = 48.dp),
                        content = { Text("关闭") },
                    )
                }

                // With a section callback, a dropdown lists every section and passes the chosen
                // section's first step index; without one, the section name is shown as plain
                // text.
                if (onSelectSection != null) {
                    Box(contentAlignment = Alignment.TopStart) {
                        TextButton(
                            onClick = { sectionMenuExpanded = true },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = navigationEnabled,
                        ) {
                            Text("分区导航：${step.section}  ▾")
                        }
                        DropdownMenu(
                            expanded = sectionMenuExpanded,
                            onDismissRequest = { sectionMenuExpanded = false },
                        ) {
                            sections.forEach { (section, startIndex) ->
                                DropdownMenuItem(
                                    text = { Text(section) },
                                    onClick = {
                                        sectionMenuExpanded = false
                                        onSelectSection(startIndex)
                                    },
                                    modifier = Modifier.heightIn(min = 48.dp),
                                    enabled = navigationEnabled,
                                )
                            }
                        }
                    }
                } else {
                    Text(
                        text = step.section,
                        style = MaterialTheme.typography.labelMedium,
                        color = CollectorColors.Accent,
                    )
                }

                // weight(1f) gives the text all height left between header and buttons and scrolls
                // when it overflows, so the buttons stay on the card.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(explanationScrollState)
                        .padding(top = 4.dp, bottom = 16.dp),
                ) {
                    Text(
                        text = step.title,
                        modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = step.body,
                        modifier = Modifier.padding(top = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Disabled on the first step as well as while navigation is off.
                    OutlinedButton(
                        onClick = onPrevious,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        enabled = navigationEnabled && safeStepIndex > 0,
                        shape = RoundedCornerShape(12.dp),
                        content = { Text("上一步") },
                    )
                    Button(
                        onClick = onNext,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        enabled = navigationEnabled,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        // nextLabel overrides the default text; on the last step the button reads
                        // as finishing, but it still calls onNext, so the caller ends the tour.
                        Text(
                            nextLabel ?: if (safeStepIndex == steps.lastIndex) "完成" else "下一步",
                        )
                    }
                }
            }
        }
    }
}

/**
 * Rejects non-finite, empty or fully off-host rectangles, then grows the rest by the padding and
 * clips to the host. Example: host 0..1080 wide, bounds from -20 to 100 with padding 6 give left 0
 * and right 106.
 */
private fun visibleBounds(bounds: Rect, hostBounds: Rect, highlightPadding: Float): Rect? {
    val finite = listOf(bounds.left, bounds.top, bounds.right, bounds.bottom).all(Float::isFinite)
    if (!finite || bounds.width <= 0f || bounds.height <= 0f) return null
    if (
        bounds.right <= hostBounds.left ||
        bounds.left >= hostBounds.right ||
        bounds.bottom <= hostBounds.top ||
        bounds.top >= hostBounds.bottom
    ) return null
    return Rect(
        left = max(hostBounds.left, bounds.left - highlightPadding),
        top = max(hostBounds.top, bounds.top - highlightPadding),
        right = min(hostBounds.right, bounds.right + highlightPadding),
        bottom = min(hostBounds.bottom, bounds.bottom + highlightPadding),
    )
}

/**
 * Without a target the card is centred in the whole safe area. Otherwise four candidate strips are
 * tested: above, below, left of and right of the target, each one gap away from it.
 */
private fun tourCardArea(
    safeBounds: Rect,
    target: Rect?,
    gap: Float,
    minCardWidth: Float,
    minCardHeight: Float,
): CardArea {
    if (target == null)
        return CardArea(safeBounds, CardEdge.Center)
    // A strip can come out with zero or negative size when the target is near that edge; the size
    // filter below drops it. The strip above is bottom-anchored and the one below top-anchored so
    // the card lands next to the target; side strips centre it.
    val candidates = listOf(
        CardArea(
            Rect(safeBounds.left, safeBounds.top, safeBounds.right, min(safeBounds.bottom, target.top - gap)),
            CardEdge.Bottom,
        ),
        CardArea(
            Rect(safeBounds.left, max(safeBounds.top, target.bottom + gap), safeBounds.right, safeBounds.bottom),
            CardEdge.Top,
        ),
        CardArea(
            Rect(safeBounds.left, safeBounds.top, min(safeBounds.right, target.left - gap), safeBounds.bottom),
            CardEdge.Center,
        ),
        CardArea(
            Rect(max(safeBounds.left, target.right + gap), safeBounds.top, safeBounds.right, safeBounds.bottom),
            CardEdge.Center,
        ),
    )
    // A strip must be at least the minimum width (or the whole safe width if narrower) and the
    // minimum height. Example: minimum width 800px counts width up to 1376px, so a 1000x600 strip
    // (600000) beats a 1400x400 one (550400). With no fit, the card uses the whole safe area on
    // the half away from the target.
    return candidates.filter { area ->
        area.bounds.width >= min(minCardWidth, safeBounds.width) &&
            area.bounds.height >= minCardHeight
    }.maxByOrNull { area ->
        // Prefer the largest free region, counting width only up to 1.72 times the minimum card width.
        minOf(area.bounds.width, minCardWidth * 1.72f) * area.bounds.height
    } ?: CardArea(
        safeBounds,
        if (target.center.y < safeBounds.center.y) CardEdge.Bottom else CardEdge.Top,
    )
}

/**
 * Builds a straight arrow from just outside one card edge to the facing target edge, or returns
 * null for non-finite or empty rectangles, a negative gap or radius, a card that overlaps or sits
 * within gap of the target, or a too-short result.
 */
internal fun tourArrow(
    card: Rect,
    target: Rect,
    gap: Float,
    corner: Float,
): TourArrow? {
    val validRectangles = listOf(card, target).all { bounds ->
        bounds.width > 0f && bounds.height > 0f &&
            listOf(bounds.left, bounds.top, bounds.right, bounds.bottom).all(Float::isFinite)
    }
    if (!validRectangles || !gap.isFinite() || gap < 0f || !corner.isFinite() || corner < 0f) {
        return null
    }

    // Keeps a coordinate on the straight part of an edge, clear of the rounded corners.
    fun alongEdge(roundedCorner: Float, value: Float, lower: Float, upper: Float): Float {
        // The inset is at most half the span, so the range stays ordered; corner 18 on a 20px edge
        // gives inset 10, fixing the point at the middle.
        val inset = minOf(roundedCorner, (upper - lower).coerceAtLeast(0f) / 2f)
        return value.coerceIn(lower + inset, upper - inset)
    }

    // Vertical separation is tested before horizontal, so a card lying both above and to the side
    // of the target gets a vertical arrow.
    val arrow = when {
        card.bottom + gap < target.top -> {
            // Aims at the target's centre x but stays on the card's straight bottom edge; the end
            // reuses that x clamped into the target, so the arrow is vertical whenever their
            // straight spans overlap.
            val source = alongEdge(
                roundedCorner = corner,
                value = target.center.x,
                lower = card.left,
                upper = card.right,
            )
            TourArrow(
                start = Offset(source, card.bottom + gap),
                end = Offset(
                    alongEdge(corner, source, target.left, target.right),
                    target.top,
                ),
            )
        }
        // Same as the case above for a card below the target, starting above the card's top edge
        // and ending on the target's bottom.
        target.bottom + gap < card.top -> {
            val source = alongEdge(
                roundedCorner = corner,
                value = target.center.x,
                lower = card.left,
                upper = card.right,
            )
            TourArrow(
                start = Offset(source, card.top - gap),
                end = Offset(
                    alongEdge(corner, source, target.left, target.right),
                    target.bottom,
                ),
            )
        }
        // Horizontal cases mirror the vertical ones using y, starting beside the card and ending
        // on the target's facing side.
        card.right + gap < target.left -> {
            val source = alongEdge(
                roundedCorner = corner,
                value = target.center.y,
                lower = card.top,
                upper = card.bottom,
            )
            TourArrow(
                start = Offset(card.right + gap, source),
                end = Offset(
                    target.left,
                    alongEdge(corner, source, target.top, target.bottom),
                ),
            )
        }
        target.right + gap < card.left -> {
            val source = alongEdge(
                roundedCorner = corner,
                value = target.center.y,
                lower = card.top,
                upper = card.bottom,
            )
            TourArrow(
                start = Offset(card.left - gap, source),
                end = Offset(
                    target.right,
                    alongEdge(corner, source, target.top, target.bottom),
                ),
            )
        }
        else -> null
    } ?: return null

    // Drops arrows no longer than the gap, such as a 5px arrow with a 7px gap, which also keeps
    // the drawn arrow's length above zero.
    return arrow.takeIf { (it.end - it.start).getDistance() > gap }
}
