/*
 * Writes one collection run's products and pending items into a timestamped xlsx file under the
 * app's exports folder, throwing if the run id is unknown.
 */
package com.teldavo.lychee

import com.teldavo.lychee.export.CollectionExport
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

fun MainActivity.exportBatchFile(batchId: String): File {
    val run = repository.runs().firstOrNull { it.id == batchId }
        ?: error("采集批次不存在")
    val directory = File(filesDir, "exports").also { check(it.exists() || it.mkdirs()) }
    // The millisecond part keeps two exports made within one second from overwriting each other.
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"))
    val output = File(directory, "hema_$stamp.xlsx")
    FileOutputStream(output).use { CollectionExport.write(it, run, repository.products(batchId), repository.pending(batchId)) }
    return output
}
