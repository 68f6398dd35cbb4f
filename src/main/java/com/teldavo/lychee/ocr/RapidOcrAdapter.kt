/*
 * Runs OCR over a screenshot bitmap and turns the engine's paired detection and recognition output
 * into validated TextBox values, sorted in reading order. recognize checks the bitmap's size,
 * copies hardware bitmaps into a readable ARGB_8888 bitmap, runs the shared engine and rejects any
 * malformed or empty result. recognizeFields calls recognize once on the full image, then crops up
 * to six planned regions and runs recognize again on each, merging the matching attributes. Both
 * are synchronized on the instance, so engine calls never overlap. cancel and the first part of
 * close run without the lock, which lets them stop a detection that is in progress.
 */
package com.teldavo.lychee.ocr

import android.content.Context
import android.graphics.Bitmap
import com.calrator.ocrlibrary.OcrEngine
import com.teldavo.lychee.model.HemaProductParser
import com.teldavo.lychee.model.TextBox
import java.io.Closeable
import java.util.concurrent.CancellationException

class RapidOcrAdapter(
    context: Context
) : Closeable {
    private val engine = OcrEngine(context.applicationContext)
    /**
     * Read and set only while holding the instance lock, so a recognize call that starts after
     * close fails its check.
     */
    private var closed = false

    /**
     * The monitor is reentrant, so recognizeFields can call this while it already holds the lock.
     */
    @Synchronized
    fun recognize(
        bitmap: Bitmap,
        checkCancelled: () -> Unit
    ): List<TextBox> {
        check(!closed) { "OCR 已关闭" }
        checkCancelled()
        require(
            !bitmap.isRecycled &&
                bitmap.width > 0 &&
                bitmap.height > 0
        ) { "OCR 截图为空或已回收" }
        // The area limit is separate from the side limits. For example, 4000x4000 gives 16,000,000
        // and passes, while 8192x2000 gives 16,384,000 and fails. The product is computed as Long
        // so it cannot overflow Int.
        require(
            bitmap.width <= 8192 &&
                bitmap.height <= 8192 &&
                bitmap.width.toLong() *
                bitmap.height <= 16_000_000L
        ) { "截图尺寸过大，请降低手机显示分辨率" }
        // Stays null for non-hardware bitmaps, so the finally block recycles only a copy made here
        // and never the caller's bitmap.
        val softwareBitmap =
            if (bitmap.config == Bitmap.Config.HARDWARE) {
                checkNotNull(
                    bitmap.copy(
                        Bitmap.Config.ARGB_8888,
                        false
                    )
                ) { "OCR 截图无法转换为可读取位图" }
            } else {
                null
            }
        try {
            // The cancellation callback is passed to the engine so it can be polled during
            // detection.
            val result = engine.detect(
                softwareBitmap ?: bitmap,
                false,
                1280,
                16,
                0.5f,
                0.3f,
                1.6f,
                true,
                false,
                checkCancelled,
                120,
                false
            )
            checkCancelled()
            // Each recognition result is looked up by its detection's index, so the two lists must
            // be the same length.
            check(
                result.detResults.size ==
                    result.recResults.size
            ) { "OCR 检测与识别结果数量不匹配" }
            val boxes = result.detResults.mapIndexedNotNull {
                    index,
                    detection
                ->
                checkCancelled()
                check(
                    detection.points.size == 4 &&
                        detection.score.isFinite() &&
                        detection.score in 0f..1f
                ) { "OCR 文字框输出无效" }
                val recognition = result.recResults[index]
                val text = recognition.text.trim()
                // A box whose text is blank after trimming is dropped instead of failing the call.
                if (text.isEmpty()) return@mapIndexedNotNull null
                // The axis-aligned bounds are taken from the four corner points, with right and
                // bottom made exclusive by adding one. For example, x values from 10 to 50 give
                // left 10 and right 51, both clamped to the bitmap.
                val left = detection.points
                    .minOf { it.x }
                    .coerceIn(0, bitmap.width)
                val top = detection.points
                    .minOf { it.y }
                    .coerceIn(0, bitmap.height)
                val right = (detection.points.maxOf { it.x } + 1)
                    .coerceIn(0, bitmap.width)
                val bottom = (detection.points.maxOf { it.y } + 1)
                    .coerceIn(0, bitmap.height)
                // Clamping can shrink a box at the image edge to zero width or height, which fails
                // here.
                check(
                    right > left && bottom > top &&
                        recognition.charScores.isNotEmpty() &&
                        recognition.charScores.all {
                            it.isFinite() && it in 0f..1f
                        }
                ) { "OCR 文字框或识别置信度无效" }
                // Combined confidence is the lower of the two scores. For example, a detection
                // score of 0.9 with a character average of 0.7 gives 0.7.
                val recognitionConfidence =
                    recognition.charScores.average().toFloat()
                TextBox(
                    text = text,
                    left = left,
                    top = top,
                    right = right,
                    bottom = bottom,
                    confidence = minOf(
                        detection.score,
                        recognitionConfidence
                    ),
                    source = "ocr",
                    detectionConfidence = detection.score,
                    recognitionConfidence =
                        recognitionConfidence
                )
            }
            // An empty result throws, so callers cannot take an OCR failure to mean a page with no
            // products.
            check(boxes.isNotEmpty()) {
                "OCR 未取得有效文字，无法据此判断页面是否没有商品"
            }
            return boxes.sortedWith(
                compareBy<TextBox> { it.top }
                    .thenBy { it.left }
            )
        } finally {
            softwareBitmap?.recycle()
        }
    }

    @Synchronized
    fun recognizeFields(
        bitmap: Bitmap,
        fruit: String,
        checkCancelled: () -> Unit
    ): OcrFieldResult {
        // Failures in the full-image pass propagate. Only the per-crop failures below are caught.
        val boxes = recognize(bitmap, checkCancelled)
        val attributes = HemaProductParser.ocrAttributes(
            boxes,
            fruit
        ).toMutableList()
        val plans = HemaProductParser.ocrFieldRereads(
            boxes,
            bitmap.width,
            bitmap.height
        )
        // Re-read at most six cropped regions; the rest are reported as deferred.
        val rereads = plans.take(6).map { plan ->
            checkCancelled()
            val r = plan.bounds
            // The plan's bounds are used directly as crop coordinates, so they must lie inside the
            // bitmap.
            val crop = Bitmap.createBitmap(
                bitmap,
                r.left,
                r.top,
                r.right - r.left,
                r.bottom - r.top
            )
            try {
                val cropBoxes = recognize(
                    crop,
                    checkCancelled
                )
                val cropAttributes =
                    HemaProductParser.ocrAttributes(
                        cropBoxes,
                        fruit
                    ).filter {
                        // Only attributes for the planned key are kept, and each one's evidence is
                        // prefixed with the crop rectangle.
                        it.key == plan.key
                    }.map {
                        it.copy(
                            source =
                                "商品详情图片OCR局部重读",
                            evidence =
                                "[局部重读 ${r.left},${r.top}," +
                                    "${r.right},${r.bottom}]\n" +
                                    it.evidence
                        )
                    }
                checkCancelled()
                // Crop attributes are appended to the full-pass ones. The distinct() call at the
                // end removes exact duplicates.
                attributes += cropAttributes
                OcrFieldReread(
                    key = plan.key,
                    bounds = r,
                    boxes = cropBoxes,
                    attributes = cropAttributes
                )
            } catch (error: Exception) {
                // Cancellation is rethrown. Any other failure, including a crop with no text,
                // becomes an error entry, and the loop moves on.
                if (error is CancellationException) throw error
                checkCancelled()
                OcrFieldReread(
                    key = plan.key,
                    bounds = r,
                    boxes = emptyList(),
                    attributes = emptyList(),
                    error =
                        error.message
                            ?: error.javaClass.simpleName
                )
            } finally {
                // createBitmap may return the source bitmap itself, and the source must not be
                // recycled here.
                if (crop !== bitmap) {
                    crop.recycle()
                }
            }
        }
        checkCancelled()
        // omittedRereads counts plans beyond the sixth. For example, 9 plans give 3, and 4 plans
        // give 0.
        return OcrFieldResult(
            boxes = boxes,
            attributes = attributes.distinct(),
            rereads = rereads,
            omittedRereads =
                (plans.size - 6).coerceAtLeast(0)
        )
    }

    /**
     * This is not synchronized, so it can reach the engine while another thread holds the lock
     * inside recognize.
     */
    fun cancel() {
        engine.cancel()
    }

    /**
     * Cancelling before taking the lock lets a running detection finish and release the monitor.
     * The first error is kept and any later one is added as suppressed.
     */
    override fun close() {
        var closeError: Exception? = null
        try {
            cancel()
        } catch (error: Exception) {
            closeError = error
        }
        synchronized(this) {
            // A repeated close returns here without throwing, even if cancel failed.
            if (closed) return
            closed = true
            try {
                engine.close()
            } catch (error: Exception) {
                if (closeError == null) {
                    closeError = error
                } else {
                    closeError.addSuppressed(error)
                }
            }
        }
        closeError?.let { throw it }
    }
}
