package com.teldavo.lychee.ocr

import android.app.Instrumentation
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.teldavo.lychee.model.TextBox
import java.io.File
import java.util.concurrent.CancellationException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RapidOcrAdapterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val lines = listOf("海南妃子笑荔枝", "售价29.90元/500g")

    /** The price lines in black on white; [bounds] gets where each line's ink lies. */
    private fun priceImage(upsideDown: Boolean = false, bounds: MutableList<Rect> = ArrayList()): Bitmap {
        // 560 × 240 canvas with the lines drawn at x 40 and baselines y 80 and 180.
        val bitmap = Bitmap.createBitmap(560, 240, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        // Rotating 180° about the centre (280, 120) turns the whole image, so the second line ends
        // up on top. This is why 305 expects the lines reversed.
        if (upsideDown) canvas.rotate(180f, 280f, 120f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 48f }
        lines.forEachIndexed { i, text ->
            canvas.drawText(text, 40f, 80f + i * 100, paint)
            // getTextBounds is relative to the baseline origin. Offsetting by the draw position,
            // for example (40, 180) for the second line, gives the ink rectangle in bitmap pixels.
            bounds += Rect().also { paint.getTextBounds(text, 0, text.length, it); it.offset(40, 80 + i * 100) }
        }
        return bitmap
    }

    @Test
    fun readsPrintedLinesTopToBottomWithBoundsOnTheText() {
        val drawn = ArrayList<Rect>()
        val image = priceImage(bounds = drawn)
        RapidOcrAdapter(context).use { ocr ->
            val boxes = ocr.recognize(image) {}
            assertEquals(lines, boxes.map { it.text })
            boxes.zip(drawn).forEach { (box, ink) ->
                val slack = 8
                assertTrue("$box vs $ink", Math.abs(box.left - ink.left) <= slack && Math.abs(box.right - ink.right) <= slack)
                assertTrue("$box vs $ink", Math.abs(box.top - ink.top) <= slack && Math.abs(box.bottom - ink.bottom) <= slack)
                assertEquals("ocr", box.source)
                // Overall confidence is the lower of the detection and recognition scores.
                assertTrue("$box", box.confidence > 0.5f && box.confidence == minOf(box.detectionConfidence!!, box.recognitionConfidence!!))
            }
            // The angle classifier turns lines that stand on their heads before reading them.
            val turned = ocr.recognize(priceImage(upsideDown = true)) {}
            assertEquals(lines.reversed(), turned.map(TextBox::text))
        }
    }

    @Test
    fun refusesUnreadableImagesAndReportsNoText() {
        RapidOcrAdapter(context).use { ocr ->
            val recycled = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { recycle() }
            assertEquals("OCR 截图为空或已回收", assertThrows(IllegalArgumentException::class.java) { ocr.recognize(recycled) {} }.message)
            // 8193 pixels wide but one row high; ALPHA_8 keeps the allocation small while still
            // tripping the size check.
            val oversized = Bitmap.createBitmap(8193, 1, Bitmap.Config.ALPHA_8)
            assertEquals("截图尺寸过大，请降低手机显示分辨率", assertThrows(IllegalArgumentException::class.java) { ocr.recognize(oversized) {} }.message)
            // An all-white image is an error rather than an empty result, so callers cannot read
            // it as "no products".
            val blank = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            assertEquals(
                "OCR 未取得有效文字，无法据此判断页面是否没有商品",
                assertThrows(IllegalStateException::class.java) { ocr.recognize(blank) {} }.message,
            )
        }
    }

    @Test
    fun cancelFromAnotherThreadEndsTheRecognition() {
        val image = priceImage()
        RapidOcrAdapter(context).use { ocr ->
            var outcome: Throwable? = null
            val worker = Thread {
                outcome = runCatching { ocr.recognize(image) {} }.exceptionOrNull()
            }.apply { start() }
            // Cancel is called repeatedly so that at least one call lands while recognition is
            // actually running.
            while (worker.isAlive) {
                ocr.cancel()
                Thread.sleep(5)
            }
            assertTrue("$outcome", outcome is CancellationException)
        }
    }

    @Test
    fun probeInstrumentationWritesItsReportForTheImage() {
        // The probe reads diagnostics/ocr-probe.jpg and writes its report beside it as
        // ocr-probe.json.
        val dir = File(context.filesDir, "diagnostics").apply { mkdirs() }
        File(dir, "ocr-probe.jpg").outputStream().use { priceImage().compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // As `am instrument -e fruit 荔枝 com.teldavo.lychee/.debug.OcrPipelineInstrumentation` does: the class
        // named in the manifest is made, bound to the app's context, and started through onCreate.
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_INSTRUMENTATION)
            .instrumentation!!.single { it.name == "com.teldavo.lychee.debug.OcrPipelineInstrumentation" }
        // Created by class name from the manifest entry, as the system does.
        val probe = Class.forName(info.name).getDeclaredConstructor().newInstance() as Instrumentation
        val activityThread = RuntimeEnvironment.getActivityThread()
        // finish() hands the results to the activity manager through the thread's profiler state, which
        // binding an instrumented process sets up.
        activityThread.javaClass.getDeclaredField("mProfiler").apply { isAccessible = true }
            .set(activityThread, Class.forName("android.app.ActivityThread\$Profiler").getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        // The hidden six-argument init binds the probe. Both the target and the instrumentation
        // contexts are the app context; the watcher and UI automation connection are null.
        Instrumentation::class.java.declaredMethods.single { it.name == "init" && it.parameterCount == 6 }
            .apply { isAccessible = true }
            .invoke(probe, activityThread, context, context, ComponentName(context, info.name), null, null)
        val crashes = ArrayList<Throwable>()
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The probe works on its own thread; its uncaught errors are collected instead of ending
        // the test JVM.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The hint is padded with spaces; the report at 369 holds it trimmed.
            probe.onCreate(Bundle().apply { putString("fruit", " 荔枝 ") })
            // Waits up to two minutes for the probe's thread. If that thread has already ended,
            // nothing is joined.
            Thread.getAllStackTraces().keys.firstOrNull { it.name == "Instr: ${info.name}" }?.join(120_000)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler)
        }
        assertEquals(emptyList<Throwable>(), crashes)

        val report = JSONObject(File(dir, "ocr-probe.json").readText())
        assertEquals("荔枝", report.getString("fruit_hint"))
        assertEquals("ocr-pipeline", report.getString("diagnostic_type"))
        // The OCR itself reads the image; HemaProductParser, reached next, cannot initialise (its tables are
        // hidden strings), so the probe reports the failure at that stage.
        assertEquals("failed", report.getString("status"))
        // The report names the stage that was running when the failure occurred.
        assertEquals("执行原生 OCR", report.getString("stage"))
        assertTrue(report.getString("error"), Regex("ExceptionInInitializerError|HemaProductParser").containsMatchIn(report.getString("error")))
    }
}
