package com.teldavo.lychee

import android.content.res.XmlResourceParser
import androidx.test.core.app.ApplicationProvider
import com.calrator.ocrlibrary.VerifiedAssets
import com.teldavo.lychee.diagnostic.AppLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectorApplicationTest {
    private val app: CollectorApplication = ApplicationProvider.getApplicationContext()

    @Test
    fun startRecordsLaunchAndUncaughtExceptionsBeforeThePreviousHandler() {
        assertTrue(AppLog.readEntries().any { it.tag == "App" && it.message.startsWith("应用启动") })

        // The handler in place before the test is restored in finally, so later tests never keep
        // this one.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var crashLoggedFirst: Boolean? = null
        try {
            // This plays the previous handler: it records whether the crash entry was already
            // logged by the time it runs.
            Thread.setDefaultUncaughtExceptionHandler { _, _ ->
                crashLoggedFirst = AppLog.readEntries().any { it.tag == "Crash" && it.level == "ERROR" }
            }
            // A second onCreate chains the recording handler in front of the one set above.
            app.onCreate()
            // join returns only after the dying thread has run its uncaught handler, so the check
            // below sees the result.
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        // null would mean the chained handler was never called, which this also fails on.
        assertEquals(true, crashLoggedFirst)
    }

    @Test
    fun ownResourcesLoadByTheirCommittedIds() {
        assertTrue(app.getString(R.string.accessibility_description).isNotBlank())
        // The top byte must be 0xFF: the icon background is fully opaque.
        assertEquals(0xFF, app.getColor(R.color.icon_background) ushr 24)
        assertTrue(app.getDrawable(R.drawable.ic_bag) != null)
        assertTrue(app.getDrawable(R.mipmap.ic_launcher) != null)
        assertEquals(
            listOf("exports/", "updates/"),
            elements(R.xml.file_paths, "files-path") { it.getAttributeValue(null, "path") },
        )
        assertEquals(
            listOf(R.string.accessibility_description),
            elements(R.xml.accessibility_service, "accessibility-service") {
                // 0 is returned when the attribute is missing or not a resource reference.
                it.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "description", 0)
            },
        )
        // Only checks that the rules XML parses up to its first event.
        assertTrue(app.resources.getXml(R.xml.data_extraction_rules).use { it.next(); true })
        app.setTheme(R.style.AppTheme)
    }

    @Test
    fun everyOcrAssetPassesItsHashCheck() {
        listOf(
            "ch_PP-OCRv3_det_infer.onnx",
            "ch_PP-OCRv3_rec_infer.onnx",
            "ch_ppocr_mobile_v2.0_cls_infer.onnx",
            "ppocr_keys_v1.txt",
        ).forEach { assertTrue(VerifiedAssets.read(app.assets, it).isNotEmpty()) }
    }

    /**
     * Values of every matching start tag, in document order.
     */
    private fun <T> elements(id: Int, tag: String, read: (XmlResourceParser) -> T): List<T> =
        app.resources.getXml(id).use { parser ->
            buildList {
                while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                    if (parser.eventType == XmlResourceParser.START_TAG && parser.name == tag) add(read(parser))
                }
            }
        }
}
