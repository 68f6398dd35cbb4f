/*
 * Selects the state's current run when its id is non-empty, otherwise keeps the selection, then
 * refreshes.
 */
package com.teldavo.lychee

import androidx.compose.runtime.State
import com.teldavo.lychee.automation.CollectionState

internal fun MainActivity.syncSelectedRun(state: State<CollectionState>) {
    if (state.value.runId.isNotEmpty()) selected = state.value.runId
    refresh()
}
