/*
 * Shows a horizontally swipeable pager over import preview entries, with a header giving the
 * current position and, when there is more than one entry, previous and next buttons. A single
 * pager state drives both the header and the pager. The header reads a clamped copy of the current
 * page, and a launched effect moves the pager back onto a valid page when the list shrinks. The
 * caller's pageContent lambda draws each page.
 */
package com.teldavo.lychee.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldavo.lychee.ui.CollectorColors
import kotlinx.coroutines.launch

/**
 * 多商品导入预览的可滑动分页容器。
 *
 * [entries] 为当前会话中全部商品预览条目；本组件只负责分页状态管理与切换控件。
 */
@Composable
internal fun ImportPreviewPager(
    entries: List<ImportEntry>,
    modifier: Modifier = Modifier,
    pageContent: @Composable (ImportEntry) -> Unit
) {
    // This early return also keeps entries.lastIndex at zero or above for the coerceIn and
    // scrollToPage calls below.
    if (entries.isEmpty()) return

    val pagerState = rememberPagerState(pageCount = { entries.size })
    val scope = rememberCoroutineScope()
    // The effect below is keyed on this list of ids, so it restarts only when the drafts
    // themselves change, for example from three ids to two.
    val latestEntryIds = entries.map { it.draft.id }
    // The pager can briefly keep an old page after the list shrinks. With entries cut from 5 to 3
    // and currentPage 4, this gives 2, so the header shows 3 of 3.
    val safeCurrentPage = pagerState.currentPage.coerceIn(0, entries.lastIndex)

    // 如果底层数据被裁剪导致页码越界，主动回到有效页，避免空白页停留。
    LaunchedEffect(latestEntryIds) {
        if (pagerState.currentPage > entries.lastIndex) {
            pagerState.scrollToPage(entries.lastIndex)
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "第 ${safeCurrentPage + 1} / 共 ${entries.size} 条",
                modifier = Modifier.weight(1f),
                color = CollectorColors.Ink,
                style = MaterialTheme.typography.labelLarge
            )
            // With a single entry the arrows are hidden, because neither direction has a target
            // page.
            if (entries.size > 1) {
                // Both buttons are disabled while a scroll is running, so repeated taps cannot
                // start overlapping animations computed from a stale safeCurrentPage.
                IconButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(safeCurrentPage - 1) } },
                    enabled = safeCurrentPage > 0 && !pagerState.isScrollInProgress,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .semantics { contentDescription = "上一条商品" }
                ) {
                    Text(
                        text = "‹",
                        color = CollectorColors.Ink,
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
                IconButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(safeCurrentPage + 1) } },
                    enabled = safeCurrentPage < entries.lastIndex && !pagerState.isScrollInProgress,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .semantics { contentDescription = "下一条商品" }
                ) {
                    Text(
                        text = "›",
                        color = CollectorColors.Ink,
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        }

        // Keying pages by draft id keeps each page's remembered state tied to its draft when
        // entries are removed or reordered.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            pageSpacing = 10.dp,
            verticalAlignment = Alignment.Top,
            key = { page -> entries[page].draft.id }
        ) { page ->
            val entry = entries.getOrNull(page) ?: return@HorizontalPager
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                // pageSpacing 负责页间距；页面内部不叠加 spacedBy，也不占满页高。
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                pageContent(entry)
            }
        }
    }
}
