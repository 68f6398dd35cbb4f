/*
 * Builds the export file on the IO dispatcher, then either opens the system share chooser or
 * starts the save-location picker, writing the outcome to the collection store's export status.
 * Failures are logged and shown with the exception message or class name, and generating is
 * cleared on every path.
 */
package com.teldavo.lychee

import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import com.teldavo.lychee.automation.CollectionStore
import com.teldavo.lychee.diagnostic.AppLog
import com.teldavo.lychee.export.CollectionExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.generateExport(share: Boolean, batchId: String) {
    try {
        val file = withContext(Dispatchers.IO) { exportBatchFile(batchId) }
        AppLog.info("Export", "Excel 生成完成")
        if (share) {
            // The authority is the package name plus ".files", so it must match a FileProvider
            // declared that way or getUriForFile throws.
            val shareableUri = FileProvider.getUriForFile(this, "$packageName.files", file)
            val intent = Intent(Intent.ACTION_SEND)
                .setType(CollectionExport.MIME)
                .putExtra(Intent.EXTRA_STREAM, shareableUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI in clipData as well as the extra lets the read-permission flag reach
            // the receiving app.
            intent.clipData = ClipData.newRawUri("水果采集结果", shareableUri)
            startActivity(Intent.createChooser(intent, "分享水果采集结果"))
            CollectionStore.update { it.copy(exportStatus = "Excel 已生成并打开系统分享") }
        } else {
            pendingSave = file
            saveXlsx.launch(file.name)
            CollectionStore.update { it.copy(exportStatus = "请选择 Excel 保存位置") }
        }
    } catch (error: Exception) {
        // Rethrown so coroutine cancellation is not reported as a failed export.
        if (error is CancellationException) throw error
        AppLog.error("Export", "生成或分享 Excel 失败", error)
        CollectionStore.update { it.copy(exportStatus = "导出失败：${error.message ?: error.javaClass.simpleName}") }
    } finally {
        generating = false
    }
}
