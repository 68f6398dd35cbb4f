package com.teldavo.lychee

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.teldavo.lychee.automation.CollectionService
import com.teldavo.lychee.automation.CollectionState
import com.teldavo.lychee.automation.CollectionStore
import com.teldavo.lychee.diagnostic.AppLog
import com.teldavo.lychee.export.Workbook
import com.teldavo.lychee.integration.SystemImportActivity
import com.teldavo.lychee.model.ParseResult
import com.teldavo.lychee.model.ProductCandidate
import com.teldavo.lychee.model.RunConfig
import com.teldavo.lychee.ui.UsageTourSteps
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers

/**
 * MIME type sent with the shared .xlsx.
 */
private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity

    @Before
    fun oneDataDirectoryAsInOneProcess() {
        // Robolectric gives each test a new data directory, while AppLog and FileProvider keep the
        // first one they saw; both start again on this test's directory, as in a fresh process.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Clearing backend lets initialize take this test's activity instead of keeping an earlier
        // test's directory.
        AppLog::class.java.getDeclaredField("backend").apply { isAccessible = true }.set(AppLog, null)
        AppLog.initialize(activity)
    }

    @After
    fun resetProcessState() {
        // CollectionStore is process-wide and outlives each test's activity.
        CollectionStore.update { CollectionState() }
    }

    /**
     * useUnmergedTree also finds text inside merged nodes such as buttons; true once any node
     * matches.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls the tab's list to the text first, since a lazy list lays out only what fits. */
    private fun listed(text: String): SemanticsNodeInteraction {
        // Expects exactly one scrollable node on screen; none or several fail here.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    @Test
    fun startsOnCollectionTabAndEachTabShowsItsContent() {
        listed("搜索词").assertExists()
        // Without the collection service the action stays disabled and shows the service's message.
        compose.onNodeWithText("开始采集").assertIsNotEnabled()
        // The default CollectionState message is what the screen shows before the service
        // connects.
        assertTrue(shows(CollectionState().message))
        compose.onNodeWithText("打开无障碍设置").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        compose.onNodeWithText("结果").performClick()
        compose.onNodeWithText("采集结果").assertExists()
        compose.onNodeWithText("暂无采集批次").assertExists()
        listed("保存 Excel").assertIsNotEnabled()

        compose.onNodeWithText("设置").performClick()
        listed("开始使用教程").assertExists()
        listed("检查更新").assertExists()
        compose.onNodeWithText("系统").performClick()
        // 系统 opens SystemImportActivity with the backend extra set to true.
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(SystemImportActivity::class.java.name, it.component?.className)
            assertTrue(it.getBooleanExtra(SystemImportActivity.EXTRA_BACKEND, false))
        }
        listed("打开运行日志").performClick()
        compose.onNodeWithText("运行日志").assertExists()
        compose.onNodeWithText("返回").performClick()
        listed("打开运行日志").assertExists()
    }

    @Test
    fun badKeywordOrLimitShowsRunConfigMessageAndEmptyKeywordsAreRefused() {
        val keywordMessage = "请填写 1 至 8 个不重复搜索词，每词 1 至 40 个字符"
        // 0 is outside 1..500; 20 is inside and clears the message.
        listed("采集上限（条）").performTextReplacement("0")
        compose.onNodeWithText("数量应为 1 至 500").assertExists()
        listed("采集上限（条）").performTextReplacement("20")
        compose.onNodeWithText("数量应为 1 至 500").assertDoesNotExist()

        // The full-width comma separates too, and the repeated word makes the list invalid.
        listed("搜索词，空格或逗号分隔").performTextReplacement("荔枝，荔枝")
        compose.onNodeWithText(keywordMessage).assertExists()
        // Turning the quick keyword off removes every copy; the empty list is refused too.
        listed("荔枝").performClick()
        compose.onNodeWithText(keywordMessage).assertExists()
        // Turning 龙眼 on leaves one valid keyword, so the message goes.
        listed("龙眼").performClick()
        compose.onNodeWithText(keywordMessage).assertDoesNotExist()
    }

    @Test
    fun startGoesToTheConnectedServiceOnceConsentIsGiven() {
        val service = Robolectric.setupService(CollectionService::class.java)
        // Called by reflection, as the system does when the accessibility service binds.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        compose.onNodeWithText("开始采集").assertIsNotEnabled()
        // With the service connected, consent alone enables start.
        listed("我确认由本人操作，允许本应用在采集期间读取并自动操作盒马页面").performClick()
        compose.onNodeWithText("开始采集").performClick()
        // The service refuses without the Hema app installed and says why.
        assertEquals("请先在手机安装并登录盒马", CollectionStore.state.value.message)
        assertTrue(shows("请先在手机安装并登录盒马"))
        service.onDestroy()
    }

    @Test
    fun resultsTabListsStoredBatchesAndRowsAndFilterAndSearchNarrowThem() {
        // Created first, so the results tab opens on run and older is reached through the batch
        // picker below.
        val older = activity.repository.createRun(RunConfig(point = "旧站"))
        val run = activity.repository.createRun(RunConfig(point = "新站"))
        activity.repository.savePage(
            run,
            ParseResult(
                listOf(ProductCandidate("妃子笑荔枝", "妃子笑", "500g", "12.50".toBigDecimal(), brand = "盒马", evidence = "妃子笑 ¥12.50")),
                listOf(ProductCandidate("桂味荔枝", "桂味", "1kg", null, reason = "价格待核验")),
            ),
        )
        // The results tab follows the running batch.
        CollectionStore.update { it.copy(runId = run.id) }
        compose.onNodeWithText("结果").performClick()
        listed("妃子笑荔枝").assertExists()
        listed("桂味荔枝").assertExists()

        // Only the candidate with a reason and no price counts as 待核验; the priced one drops out.
        listed("待核验 1").performClick()
        compose.onNodeWithText("妃子笑荔枝").assertDoesNotExist()
        listed("桂味荔枝").assertExists()
        listed("全部 2").performClick()
        compose.onNodeWithContentDescription("搜索").performClick()
        // Search matches the brand: only 妃子笑荔枝 carries 盒马.
        listed("搜索名称、品牌、品种").performTextReplacement("盒马")
        compose.onNodeWithText("桂味荔枝").assertDoesNotExist()
        listed("查看采集依据").performClick()
        listed("妃子笑 ¥12.50").assertExists()

        // Opens the batch picker by the current batch's point, then switches to the older batch,
        // which has no products.
        compose.onNodeWithText("新站", substring = true).performClick()
        compose.onNodeWithText(older.point, substring = true).performClick()
        listed("本批次暂无商品").assertExists()
    }

    @Test
    fun excelOfTheSelectedBatchIsSavedToThePickedDocumentAndSharedWithAReadGrant() {
        val run = activity.repository.createRun(RunConfig(point = "测试站"))
        // The finished status is what the summary sheet is checked for below.
        activity.repository.finish(run.id, "已完成", "", 0)
        CollectionStore.update { it.copy(runId = run.id) }
        compose.onNodeWithText("结果").performClick()

        // Four worksheets; the summary sheet holds the run's id, point and status.
        fun assertWorkbook(bytes: ByteArray) = Workbook(bytes.inputStream()).run {
            assertEquals(4, sheetNames.size)
            assertTrue(texts(2).containsAll(listOf(run.id, "测试站", "已完成")))
        }
        listed("保存 Excel").performClick()
        assertWorkbook(savedBytes(".xlsx", "Excel 已保存"))
        listed("分享").performClick()
        assertWorkbook(sharedBytes(XLSX))
        listed("Excel 已生成并打开系统分享").assertExists()

        // A batch with rows stops on the hidden detail label in CollectionExport.row().
        activity.repository.savePage(run, ParseResult(listOf(ProductCandidate("妃子笑荔枝", "妃子笑", "500g", "12.50".toBigDecimal())), emptyList()))
        listed("保存 Excel").performClick()
        compose.waitUntil(5_000) { shows("导出失败：", substring = true) }
    }

    @Test
    fun savingAndSharingTheLogProduceTheFileAndIntentsWithReadGrants() {
        AppLog.info("Test", "日志导出检查")
        compose.onNodeWithText("设置").performClick()
        listed("打开运行日志").performClick()

        compose.onNodeWithText("分享日志").performClick()
        assertTrue(String(sharedBytes("text/plain")).contains("日志导出检查"))
        compose.onNodeWithText("已打开系统分享，可选择接收应用").assertExists()
        compose.onNodeWithText("保存日志").performClick()
        assertTrue(String(savedBytes(".txt", "日志已保存")).contains("日志导出检查"))
    }

    /** The chooser's ACTION_SEND, checked for its FileProvider uri and read grant; returns the shared bytes. */
    private fun sharedBytes(type: String): ByteArray {
        var chooser: Intent? = null
        compose.waitUntil(5_000) {
            // Drains started activities up to the chooser, skipping other starts recorded before
            // it, for up to 5 s.
            chooser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(type, send.type)
        // The FileProvider authority is the package name plus ".files".
        assertEquals("${activity.packageName}.files", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The read grant reaches receivers through ClipData, so the stream uri must be its first
        // item.
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        // Reading through the resolver proves the uri resolves to the written file.
        return activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /** Answers the CreateDocument picker with a document; returns what was copied into it. */
    private fun savedBytes(suffix: String, status: String): ByteArray {
        var request: ShadowActivity.IntentForResult? = null
        compose.waitUntil(5_000) {
            request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }
            request != null
        }
        val intent = request!!.intent
        assertTrue(intent.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(suffix))
        // Any content uri works; registerOutputStream makes writes to it land in saved.
        val document = Uri.parse("content://documents/picked$suffix")
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, saved)
        // RESULT_OK with the document as data is what the CreateDocument contract returns.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(document))
        // Waiting for the status ensures the copy into saved has finished.
        compose.waitUntil(5_000) { shows(status) }
        return saved.toByteArray()
    }

    @Test
    fun usageTourWalksItsFiveStepsAndEnds() {
        compose.onNodeWithText("设置").performClick()
        listed("开始使用教程").assertExists()
        // A shown step follows its target on every frame, so Compose never idles on its own clock.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("开始使用教程").performClick()
        UsageTourSteps.forEachIndexed { index, step ->
            val next = if (index == UsageTourSteps.lastIndex) "完成" else "下一步"
            advanceUntil {
                // Both the step counter and an enabled button are awaited, so the click never
                // lands during the step's transition.
                shows("第 ${index + 1} / ${UsageTourSteps.size} 步") &&
                    runCatching { compose.onNodeWithText(next).assertIsEnabled() }.isSuccess
            }
            compose.onNodeWithText(step.title).assertExists()
            compose.onNodeWithText(next).performClick()
        }
        // 完成 disappears once the tour closes.
        advanceUntil { !shows("完成") }
        compose.mainClock.autoAdvance = true
        // The tour ends on the tab of its last step, 设置, with the screen usable again.
        listed("打开运行日志").assertExists()
    }

    /**
     * 200 steps of 50 ms give 10 s of clock time; the condition is checked once more after the
     * last step.
     */
    private fun advanceUntil(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            compose.mainClock.advanceTimeBy(50)
        }
        assertTrue("condition not met within 10 s", condition())
    }
}
