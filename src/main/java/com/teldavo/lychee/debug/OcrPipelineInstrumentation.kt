/*
 * Runs a one-off OCR diagnostic against a fixed image in private storage and writes a JSON report
 * beside it. onCreate reads the hint and calls start(), which runs onStart on the instrumentation
 * thread. onStart runs runProbe on a single worker thread and waits a bounded time. The two
 * threads share the cancellation flag, the current engine and the stage label, so a timed-out run
 * can stop the engine and report where it stopped. The report is written atomically and summarised
 * in the result Bundle handed to finish.
 */
package com.teldavo.lychee.debug

import android.app.Activity
import android.app.Instrumentation
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.SystemClock
import android.util.AtomicFile
import com.teldavo.lychee.BuildConfig
import com.teldavo.lychee.ocr.RapidOcrAdapter
import java.io.File
import java.io.FileOutputStream
import java.time.OffsetDateTime
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Component-only OCR diagnostic. Runs the OCR pipeline on a fixed image from private app
 * storage and writes a JSON report next to it.
 */
class OcrPipelineInstrumentation : Instrumentation() {

  /**
   * Set by onStart on failure or timeout and polled by checkCancelled on the worker thread.
   */
  private val cancelled = AtomicBoolean(false)
  private val activeOcr = AtomicReference<RapidOcrAdapter?>(null)
  /**
   * Updated before each step so that a failure report can name the step that was running.
   */
  private val stage = AtomicReference("准备")
  private var fruit: String = ""
  private var startedAt: String = ""

  override fun onCreate(arguments: Bundle?) {
    super.onCreate(arguments)
    // A missing argument gives an empty hint; otherwise it is trimmed and cut to at most 40
    // characters.
    fruit = arguments?.getString("fruit").orEmpty().trim().take(40)
    start()
  }

  override fun onStart() {
    val start = SystemClock.elapsedRealtime()
    startedAt = OffsetDateTime.now().toString()
    // One daemon thread and a queue of one hold the single probe task, so a stuck probe does not
    // keep the process alive.
    val executor = ThreadPoolExecutor(
      1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1),
      { task -> Thread(task, "ocr-pipeline-probe").apply { isDaemon = true } },
      ThreadPoolExecutor.AbortPolicy(),
    )
    val future = executor.submit(Callable { runProbe() })
    val result = Bundle()
    var code = Activity.RESULT_CANCELED
    try {
      // On failure or timeout, request cancellation from the probe and the active OCR engine,
      // then report without waiting any further.
      val report = try {
        future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
      } catch (error: Exception) {
        cancelled.set(true)
        val cancelErrorText = try {
          activeOcr.get()?.cancel()
          null
        } catch (cancelError: Exception) {
          cancelError.toString()
        }
        future.cancel(true)
        // An ExecutionException is unwrapped to the exception the probe threw; timeouts and
        // interrupts are reported as they are.
        val cause = if (error is ExecutionException) error.cause ?: error else error
        baseReport()
          .put("status", if (error is TimeoutException) "timeout" else "failed")
          .put("stage", stage.get())
          .put("error",
            if (error is TimeoutException) "OCR 组件诊断超过 $TIMEOUT_SECONDS 秒，已请求取消"
            else cause.toString())
          .also { if (cancelErrorText != null) it.put("cancellation_error", cancelErrorText) }
      }
      report.put("elapsed_ms", SystemClock.elapsedRealtime() - start)
      // Only a probe that reached its final step returns RESULT_OK; timeouts, failures and write
      // errors return RESULT_CANCELED.
      code = if (report.optString("status") == "success") Activity.RESULT_OK else Activity.RESULT_CANCELED
    val reportFile = File(File(targetContext.filesDir, "diagnostics"), "ocr-probe.json").also { file -> writeReport(file, report) }
      result.putString("status", report.getString("status"))
      result.putString("report_file", reportFile.absolutePath)
      // These counts fall back to 0 when the probe failed before filling them.
      result.putInt("ocr_box_count", report.optInt("ocr_box_count", 0))
      result.putInt("attribute_count", report.optJSONArray("attributes")?.length() ?: 0)
      if (report.has("error")) result.putString("error", report.getString("error"))
    } catch (error: Exception) {
      code = Activity.RESULT_CANCELED
      result.putString("status", "failed")
      result.putString("error", "诊断结果保存失败：$error")
    } finally {
      // Interrupts the worker if it is still running, since onStart does not wait after a timeout.
      executor.shutdownNow()
    }

    result.apply {
      putBoolean("component_diagnostic", true)
      putBoolean("full_collection_verified", false)
    }
    finish(code, result)
  }

  private fun runProbe(): JSONObject {
    val report = baseReport()
    try {
      checkCancelled()
      stage.set("读取固定图片")
      val image = File(File(targetContext.filesDir, "diagnostics"), "ocr-probe.jpg")
      if (!image.isFile) throw IllegalStateException("未找到 private diagnostics/ocr-probe.jpg")
      // Reads only the header first, so an oversized image is rejected before full pixel memory is
      // allocated.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(image.absolutePath, bounds)
      // The product is taken as a Long so that very large dimensions cannot overflow Int before
      // the check. For example, 4000×3000 gives 12,000,000 and passes, while 5000×4000 gives
      // 20,000,000 and fails even though each side is within 8192.
      val pixelCount = bounds.outWidth.toLong() * bounds.outHeight.toLong()
      require(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192 && pixelCount <= 16_000_000) {
        "诊断图片不可读或尺寸超过 OCR 上限"
      }
      checkCancelled()
      val bitmap = BitmapFactory.decodeFile(image.absolutePath)
        ?: throw IllegalStateException("诊断图片解码失败")
      try {
        report.put("image_width", bitmap.width).put("image_height", bitmap.height)
        checkCancelled()
        stage.set("初始化原生 OCR")
        val ocr = RapidOcrAdapter(targetContext)
        activeOcr.set(ocr)
        try {
          checkCancelled()
          stage.set("执行原生 OCR")
          // checkCancelled is passed in as the cancellation check, together with the hint.
          val values = ocr.recognizeFields(bitmap, fruit, ::checkCancelled)
          report.put("ocr_box_count", values.boxes.size)
          report.put("text_boxes", JSONArray(values.boxes.map { box ->
            JSONObject().put("text", box.text).put("confidence", box.confidence)
              .put("detectionConfidence", box.detectionConfidence ?: JSONObject.NULL)
              .put("recognitionConfidence", box.recognitionConfidence ?: JSONObject.NULL)
              .put("bounds", JSONArray(listOf(box.left, box.top, box.right, box.bottom)))
              .put("source", box.source).put("group", box.group)
          }))
          checkCancelled()
          stage.set("解析通用图片字段")
          report.put("attributes", JSONArray(values.attributes.map { item ->
            JSONObject().put("key", item.key).put("value", item.value)
              .put("source", item.source).put("evidence", item.evidence)
              .put("confidence", item.confidence)
              .put("label_recognition_confidence", item.labelRecognitionConfidence ?: JSONObject.NULL)
              .put("recognition_from_single_box", item.recognitionFromSingleBox)
          }))
          checkCancelled()
          report.put("status", "success")
        } finally {
          // Release the engine and stop exposing it to the timeout handler.
          try {
            ocr.close()
          } finally {
            // compareAndSet clears only this engine, so the timeout handler will not call cancel
            // on an engine that is already closed.
            activeOcr.compareAndSet(ocr, null)
          }
        }
      } finally {
        bitmap.recycle()
      }
    } catch (error: Exception) {
      // Exceptions are recorded here, including cancellation and the size check's
      // IllegalArgumentException, so runProbe returns a report and does not throw them.
      report.put("status", "failed").put("stage", stage.get()).put("error", error.toString())
    } catch (error: OutOfMemoryError) {
      report.put("status", "failed").put("stage", stage.get()).put("error", "OCR 组件诊断内存不足")
    }
    return report
  }

  private fun checkCancelled() {
    // This honours both the shared flag and the interrupt sent by future.cancel(true).
    if (cancelled.get() || Thread.currentThread().isInterrupted) {
      throw CancellationException("OCR 组件诊断已取消")
    }
  }

  /**
   * Empty arrays are included up front so that failed reports keep the same keys as successful
   * ones.
   */
  private fun baseReport() = JSONObject()
    .put("runtime", "android-main-apk").put("version", BuildConfig.VERSION_NAME)
    .put("diagnostic_type", "ocr-pipeline").put("started_at", startedAt)
    .put("timeout_seconds", TIMEOUT_SECONDS)
    .put("input_file", "private diagnostics/ocr-probe.jpg")
    .put("fruit_hint", fruit).put("component_diagnostic", true)
    .put("full_collection_verified", false)
    .put("new_collection_started", false).put("database_written", false)
    .put("text_boxes", JSONArray()).put("attributes", JSONArray())

  /**
   * The parent directory is created when it is missing. Write errors are rethrown to onStart after
   * the partial write is discarded.
   */
  private fun writeReport(file: File, report: JSONObject) {
    val parent = checkNotNull(file.parentFile)
    if (!parent.isDirectory && !parent.mkdirs()) throw IllegalStateException("无法创建 private diagnostics 目录")
    val atomic = AtomicFile(file)
    var output: FileOutputStream? = null
    try {
      // finishWrite replaces the target only once the whole report is written, so a reader never
      // sees half a report.
      output = atomic.startWrite()
      output.write(report.toString(2).toByteArray(Charsets.UTF_8))
      atomic.finishWrite(output)
    } catch (error: Exception) {
      atomic.failWrite(output)
      throw error
    }
  }

  private companion object {
    const val TIMEOUT_SECONDS = 45L
  }
}
