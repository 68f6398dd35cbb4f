package com.teldavo.lychee

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not part of the test suite (its name matches no test pattern):
 * `mvn -o -q test -Dtest=StartApp -Dtab=结果`. It launches MainActivity as the launcher does,
 * shows the tab given (采集, 结果, 系统 or 设置; default 采集), writes target/start-<tab>.png and
 * prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // A blank -Dtab also falls back to 采集, so an empty property never searches for a tab with
        // no text.
        val tab = System.getProperty("tab")?.ifBlank { null } ?: "采集"
        compose.onNodeWithText(tab).performClick()
        compose.waitForIdle()
        // The decor view is the window's root, so the screenshot covers the whole window, sized
        // from its laid-out width and height.
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // View drawing has to run on the UI thread.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val png = File("target/start-$tab.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        // The unmerged tree keeps each node's own text instead of merged labels, and the walk
        // prints depth first.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            fun print(node: androidx.compose.ui.semantics.SemanticsNode) {
                // EditableText adds typed field contents to the plain texts, and blank entries are
                // dropped.
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                texts.filter { it.isNotBlank() }.forEach(::println)
                node.children.forEach(::print)
            }
            print(root)
        }
    }
}
