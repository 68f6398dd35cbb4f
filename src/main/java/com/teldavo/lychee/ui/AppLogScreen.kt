/*
 * Shows the app's retained log entries and offers buttons to save or share them, with a guided
 * tour that can be drawn over the screen. Entries are read from AppLog off the main thread each
 * time AppLog.revision changes or the user retries, and the filter chips derive the visible list
 * from them. The tour tags targets 0 to 3 (chips, first row or empty message, save, share) through
 * onGloballyPositioned into a shared map. An effect on guideIndex covers the screen, moves
 * content, waits for the target's bounds, then reveals the highlight. Navigation only works once
 * that reveal has finished.
 */
package com.teldavo.lychee.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.teldavo.lychee.diagnostic.AppLog
import com.teldavo.lychee.diagnostic.LogEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

/**
 * The list holds a single step, so its lastIndex is 0 and pressing Next on step 0 always ends the
 * guide.
 */
private val LogGuideSteps = listOf(
    UsageTourStep(
        -1,
        TourTarget.SETTINGS_LOGS,
        "按时间排查，保存或分享日志",
        "先记下问题发生的操作与时间，筛选‘警告 / 错误’，找到对应记录并按需展开异常详情，文字可长按复制。‘保存日志’选择文件位置，‘分享日志’选择接收应用；两者包含全部保留记录。旧记录会轮替，出现问题后及时保存。",
        "运行日志",
    ),
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppLogScreen(
    exporting: Boolean,
    exportStatus: String,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
    startWithGuide: Boolean = false,
    onGuideFinished: () -> Unit = {},
    onGuideExit: () -> Unit = {},
) {
    // A value of -1 means no tour is running. Only this index survives recreation; shownIndex,
    // shownBounds and preparing use plain remember and are rebuilt by the effect keyed on
    // guideIndex.
    var guideIndex by rememberSaveable { mutableIntStateOf(if (startWithGuide) 0 else -1) }
    var shownIndex by remember { mutableIntStateOf(0) }
    var shownBounds by remember { mutableStateOf<Rect?>(null) }
    // This starts true so the overlay is drawn fully covered, with no highlight, until the first
    // target has been measured.
    var preparing by remember { mutableStateOf(true) }
    // This follows guideIndex but is only updated once the cover is opaque. A value of 1 forces
    // the first row's details open.
    var contentIndex by remember { mutableIntStateOf(-1) }
    val cover = remember { Animatable(1f) }
    // This is a plain map, not Compose state. Layout callbacks write into it, and awaitTourBounds
    // and followTourBounds read it by step index.
    val anchors = remember { mutableMapOf<Int, LayoutCoordinates>() }
    val listState = rememberLazyListState()

    // The host callbacks fire only when the screen was opened with startWithGuide. A tour started
    // from the button ends without notifying anyone; completed picks onGuideFinished over
    // onGuideExit.
    fun endGuide(completed: Boolean) {
        guideIndex = -1
        if (startWithGuide) {
            if (completed) onGuideFinished() else onGuideExit()
        }
    }

    // Records the target's coordinates and keeps the highlight in sync while the step is shown
    fun anchor(index: Int): Modifier = Modifier.onGloballyPositioned {
        anchors[index] = it
        // This skips updates while a step is being prepared, because the effect sets the bounds
        // itself then. It also skips anchors other than the shown one and detached coordinates.
        if (!preparing && guideIndex == shownIndex && index == shownIndex && it.isAttached) {
            val bounds = it.boundsInRoot()
            // Bounds of one pixel or less, such as a row not yet laid out, are ignored so the
            // highlight keeps the last usable rectangle.
            if (bounds.width > 1f && bounds.height > 1f) shownBounds = bounds
        }
    }

    // While a tour is running, Back exits the tour (counted as not completed) rather than leaving
    // the screen.
    BackHandler {
        if (guideIndex >= 0) endGuide(false) else onBack()
    }

    val revision by AppLog.revision.collectAsStateWithLifecycle()
    var reload by remember { mutableIntStateOf(0) }
    var entries by remember { mutableStateOf(emptyList<LogEntry>()) }
    var loading by remember { mutableStateOf(true) }
    var readError by remember { mutableStateOf(false) }
    var filter by rememberSaveable { mutableIntStateOf(0) }

    // A new revision or reload value cancels the read in progress and starts a fresh one.
    // CancellationException is rethrown so a cancelled read is not shown as an error. On failure
    // the previous entries stay on screen, and loading is cleared whatever the outcome.
    LaunchedEffect(revision, reload) {
        try {
            entries = withContext(Dispatchers.IO) { AppLog.readEntries() }
            readError = false
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            readError = true
        } finally {
            loading = false
        }
    }

    val visible = remember(entries, filter) {
        entries.filter { entry ->
            filter == 0 || (filter == 1 && entry.level == "WARN") || (filter == 2 && entry.level == "ERROR")
        }
    }
    // Counts come from the full list rather than the visible one, so the chip labels do not change
    // when the filter changes.
    val warnings = entries.count { it.level == "WARN" }
    val errors = entries.count { it.level == "ERROR" }

    // Order matters here. Fading the cover to opaque over 120 ms hides the swap of contentIndex
    // and the scroll to the top, which makes sure the first row (anchor 1) is composed before its
    // bounds are awaited.
    LaunchedEffect(guideIndex) {
        if (guideIndex < 0) return@LaunchedEffect
        val requested = guideIndex
        preparing = true
        // Cover the screen while the next target is brought into place
        cover.animateTo(1f, tween(120))
        contentIndex = requested
        if (requested == 1) listState.scrollToItem(0)
        val bounds = awaitTourBounds(anchors, requested)
        // If guideIndex moved on while bounds were being awaited, this returns without revealing a
        // stale step.
        if (guideIndex != requested) return@LaunchedEffect
        // The index and bounds are published before the cover fades out over 180 ms. preparing is
        // cleared last, so the anchor callback and the Next/Previous buttons resume only after the
        // reveal.
        shownIndex = requested
        shownBounds = bounds
        cover.animateTo(0f, tween(180))
        preparing = false
    }

    // Once preparation ends, this keeps shownBounds tied to the shown anchor through
    // followTourBounds. Setting preparing to true again restarts or stops it.
    LaunchedEffect(guideIndex, preparing) {
        if (guideIndex >= 0 && !preparing) followTourBounds(anchors, shownIndex) { shownBounds = it }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .then(if (guideIndex >= 0) Modifier.clearAndSetSemantics { } else Modifier),
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                TextButton(onClick = onBack) { Text("返回") }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("运行日志", style = MaterialTheme.typography.headlineMedium)
                    // Bounds are cleared and preparing is set before the index changes, so the
                    // overlay opens fully covered. The button is disabled while an export is
                    // running.
                    TextButton(
                        onClick = {
                            shownBounds = null
                            preparing = true
                            guideIndex = 0
                        },
                        enabled = !exporting,
                    ) { Text("使用指引") }
                }
                Text(
                    "查看保留的运行记录，遇到问题可保存或分享给排查人员。",
                    modifier = Modifier.padding(top = 8.dp),
                    color = CollectorColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The anchor sits before the horizontal padding, so the highlighted area includes that
            // padding.
            FlowRow(
                Modifier.fillMaxWidth().then(anchor(0)).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                listOf("全部 ${entries.size}", "警告 $warnings", "错误 $errors").forEachIndexed { index, label ->
                    FilterChip(
                        selected = filter == index,
                        onClick = { filter = index },
                        label = { Text(label) },
                    )
                }
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                state = listState,
                contentPadding = PaddingValues(top = 8.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (readError) {
                    item {
                        Text("读取日志失败，请重试。", color = MaterialTheme.colorScheme.error)
                        // Incrementing reload changes the key of the load effect, which starts a
                        // fresh read.
                        TextButton(onClick = { reload += 1 }) { Text("重试") }
                    }
                }
                // When no rows are visible, the status text carries anchor(1), so that tour step
                // still has a target. While the first read is running it shows the loading message
                // rather than an empty-list message.
                if (visible.isEmpty()) {
                    item {
                        Text(
                            when {
                                loading -> "正在读取日志…"
                                filter == 0 -> "暂无运行记录。"
                                else -> "当前保留记录中没有此类日志。"
                            },
                            modifier = anchor(1).padding(vertical = 24.dp),
                            color = CollectorColors.Muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Rows are keyed by entry.id, so each row's saved expanded state stays with its
                // entry when the filter or the list changes. Only the first visible row gets the
                // tour anchor and the forced expansion.
                itemsIndexed(visible, key = { _, entry -> entry.id }) { index, entry ->
                    LogEntryRow(
                        entry,
                        tourModifier = if (index == 0) anchor(1) else Modifier,
                        tutorialExpanded = index == 0 && contentIndex == 1,
                    )
                }
                item { Spacer(Modifier.height(8.dp)) }
            }
            Surface(color = CollectorColors.Surface) {
                Column(Modifier.fillMaxWidth()) {
                    HorizontalDivider(color = CollectorColors.Divider)
                    Column(Modifier.padding(16.dp)) {
                        // The status line appears while exporting or when exportStatus is not
                        // blank; the exporting text takes precedence.
                        if (exportStatus.isNotBlank() || exporting) {
                            Text(
                                if (exporting) "正在准备日志…" else exportStatus,
                                modifier = Modifier.padding(bottom = 10.dp),
                                color = CollectorColors.Muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            OutlinedButton(
                                onClick = onSave,
                                modifier = Modifier.weight(1f).then(anchor(2)).heightIn(min = 50.dp),
                                enabled = !exporting,
                            ) { Text("保存日志") }
                            Button(
                                onClick = onShare,
                                modifier = Modifier.weight(1f).then(anchor(3)).heightIn(min = 50.dp),
                                enabled = !exporting,
                            ) { Text("分享日志") }
                        }
                    }
                }
            }
        }
        if (guideIndex >= 0) {
            UsageTourOverlay(
                shownIndex,
                LogGuideSteps,
                shownBounds,
                if (shownBounds == null && preparing) 1f else cover.value,
                !preparing,
                onPrevious = {
                    if (!preparing && guideIndex > 0) {
                        preparing = true
                        guideIndex -= 1
                    }
                },
                onNext = {
                    if (!preparing) {
                        if (guideIndex < LogGuideSteps.lastIndex) {
                            preparing = true
                            guideIndex += 1
                        } else {
                            // Going past the last step counts as completion, so the host's
                            // finished callback runs when the screen was opened with
                            // startWithGuide.
                            endGuide(true)
                        }
                    }
                },
                onExit = { endGuide(false) },
                nextLabel = if (shownIndex == LogGuideSteps.lastIndex && startWithGuide) "继续设置教程" else null,
            )
        }
    }
}

@Composable
private fun LogEntryRow(entry: LogEntry, tourModifier: Modifier = Modifier, tutorialExpanded: Boolean = false) {
    // Keyed by entry.id, so the open or closed state survives recreation per entry and is not
    // passed to whichever row reuses this position.
    var expanded by rememberSaveable(entry.id) { mutableStateOf(false) }
    val label = when (entry.level) {
        "ERROR" -> "错误"
        "WARN" -> "警告"
        else -> "记录"
    }
    SettingsPanel {
        Row(Modifier.fillMaxWidth().then(tourModifier), horizontalArrangement = Arrangement.SpaceBetween) {
            // Any level other than INFO is flagged, including unknown levels, which are labelled
            // as plain records.
            StatusBadge(label, entry.level != "INFO")
            Text(
                entry.timestamp.replace('T', ' ').take(19),
                color = CollectorColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        SelectionContainer {
            Column {
                Text(
                    entry.message,
                    modifier = Modifier.padding(top = 8.dp),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    entry.tag,
                    modifier = Modifier.padding(top = 4.dp),
                    color = CollectorColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The toggle exists only when details are not blank. The tour's forced expansion shows
        // them without changing the saved state, so they close again when the tour ends.
        if (entry.details.isNotBlank()) {
            TextButton(onClick = { expanded = !expanded }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(if (expanded) "收起异常详情" else "查看异常详情")
            }
            if (expanded || tutorialExpanded) {
                SelectionContainer {
                    Text(entry.details, color = CollectorColors.Muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
