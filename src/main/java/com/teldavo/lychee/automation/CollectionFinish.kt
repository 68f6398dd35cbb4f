/*
 * Wraps up a collection run: it flags unverified rounds in the result message, stops OCR, saves
 * the results off the main thread, then clears the run flags and publishes the final state. A
 * failed save does not stop the wrap-up; it replaces the status and message that get published.
 * Counters are logged after the store update, and then the panel is shown again.
 */
package com.teldavo.lychee.automation

import android.view.View
import com.teldavo.lychee.diagnostic.AppLog
import com.teldavo.lychee.model.RunInfo
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CollectionService.finishCollection(
    runHolder: AtomicReference<RunInfo?>,
    initialStatus: String,
    initialMessage: String
) {
    // Read once so that the save and the export hint both use the same run snapshot.
    val saveRun = runHolder.get()
    var resultStatus = initialStatus
    var resultMessage = initialMessage
    // Warn when any round was not re-checked after returning to the delivery station.
    val contextVerified = (0 until rounds.length()).all { rounds.getJSONObject(it).optBoolean("context_verified") }
    if (!contextVerified) resultMessage += "；本轮配送站后复核未完成，已采商品需核对采集地点"
    // Any failure from cancel is swallowed so that saving still runs.
    runCatching { ocr?.cancel() }
    try {
        withContext(Dispatchers.IO) {
            saveCollectionResults(saveRun, this@finishCollection, resultStatus, resultMessage)
        }
    } catch (exception: Exception) {
        AppLog.error("Collection", "采集结果保存或表格导出失败", exception)
        resultStatus = "需处理"
        resultMessage = "收尾失败：${exception.javaClass.simpleName}；已写入商品保留"
    }
    activeBudget = null
    paused = false
    inputMethodAllowed = false
    automaticActions.reset()
    owned { state ->
        state.copy(
            running = false, paused = false, stage = resultStatus, message = resultMessage,
            exportStatus = if (saveRun != null) "本批次已保存，可在结果页导出 Excel" else ""
        )
    }
    val finalState = CollectionStore.state.value
    AppLog.info(
        "Collection", "采集收尾结束 result=$resultStatus, pages=${finalState.pages}, " +
            "collected=${finalState.collected}, pending=${finalState.pending}, searches=$searches, " +
            "details=$details, returns=$returns, popups=$popups"
    )
    // Show the control panel again once the run has finished.
    panel?.visibility = View.VISIBLE
    updateOverlay()
}
