/*
 * Snapshots the log on the IO dispatcher, then either shares it as plain text through the system
 * chooser or stores it in pendingLogSave and launches the save picker, updating logExportStatus.
 * On failure the pending file is cleared and the error logged, and logExporting is reset on every
 * path.
 */
package com.teldavo.lychee

import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import com.teldavo.lychee.diagnostic.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.generateLogExport(share: Boolean) {
    try {
        val output = withContext(Dispatchers.IO) { exportLogSnapshot() }
        if (share) {
            val uri = FileProvider.getUriForFile(this, "$packageName.files", output)
            startActivity(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri).putExtra(
                Intent.EXTRA_SUBJECT,
                "盒马水果采集运行日志",
            ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).also {
                // The URI goes into clipData so the read-permission flag covers it for the chosen
                // app.
                it.clipData = ClipData.newRawUri("运行日志", uri)
            }.let { Intent.createChooser(it, "分享运行日志") })
            logExportStatus = "已打开系统分享，可选择接收应用"
        } else {
            pendingLogSave = output
            saveLog.launch(output.name)
            logExportStatus = "请选择日志保存位置"
        }
    } catch (error: Exception) {
        if (error is CancellationException) {
            throw error
        }
        // Cleared so a failure, even after the file was set, leaves no file pending a save.
        pendingLogSave = null
        AppLog.error("LogExport", "导出或分享日志失败", error)
        logExportStatus = "日志导出失败，请重试（${error.javaClass.simpleName}）"
    } finally {
        logExporting = false
    }
}
