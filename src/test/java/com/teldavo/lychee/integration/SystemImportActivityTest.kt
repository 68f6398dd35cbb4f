package com.teldavo.lychee.integration

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.teldavo.lychee.data.CollectionRepository
import com.teldavo.lychee.model.ParseResult
import com.teldavo.lychee.model.ProductCandidate
import com.teldavo.lychee.model.RunConfig
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/**
 * The application context; each test class runs on Robolectric, so this is the sandboxed app
 * rather than a device.
 */
private val app: Context get() = ApplicationProvider.getApplicationContext()

/** Starts the activity as MainActivity does: the batch id, plus the 系统 / guide / direct-start flags. */
private fun open(batchId: String, vararg flags: String): ActivityScenario<SystemImportActivity> = ActivityScenario.launch(
    Intent(app, SystemImportActivity::class.java).putExtra(SystemImportActivity.EXTRA_BATCH_ID, batchId)
        .apply { flags.forEach { putExtra(it, true) } },
)

/**
 * onActivity runs its block on the main thread before returning, so value is always assigned by
 * the time it is read. The unchecked cast lets T itself be nullable.
 */
private fun <T> ActivityScenario<SystemImportActivity>.get(read: (SystemImportActivity) -> T): T {
    var value: T? = null
    onActivity { value = read(it) }
    @Suppress("UNCHECKED_CAST") return value as T
}

/**
 * Each pass drains the main looper, then sleeps, so work on real background threads (such as
 * reading the batch) can progress. 1,000 passes of 10 ms give about ten seconds before the test
 * fails.
 */
private fun until(condition: () -> Boolean) {
    repeat(1_000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    error("condition not reached")
}

/**
 * Depth-first search of the view tree for the first WebView; null when there is none.
 */
private fun find(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

/** The back office page as the controller sees it: loaded, its adapter installed, the bridge answering. */
private class Page(val web: WebView) {
    val shadow = shadowOf(web)
    private lateinit var bridge: Any

    /**
     * Plays the page lifecycle the controller waits for. Finishing the load makes it inject its
     * adapter script, which names the bridge.
     */
    fun signIn() {
        shadow.webViewClient.onPageStarted(web, shadow.lastLoadedUrl, null)
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        // The bridge name carries a hex suffix that differs per injection, so it is read back from
        // the script that was just evaluated.
        bridge = shadow.getJavascriptInterface(Regex("TeldavoBridge_[0-9a-f]+").find(shadow.lastEvaluatedJavascript)!!.value)
        // "ready" answers the adapter injection; only then is the session event accepted.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"ready\"")
        answer(JSONObject().put("event", "session").put("loggedIn", true).put("message", "已登录"))
    }

    /**
     * Reads the JSON argument of the most recent execute(...) call. The result is null when the
     * last evaluated script was not a request.
     */
    fun request(): JSONObject? = Regex("execute\\((\\{.*\\})\\) \\?").find(shadow.lastEvaluatedJavascript.orEmpty())
        ?.let { JSONObject(it.groupValues[1]) }

    /** Answers the last request as the page script does: started, then its event. */
    fun answer(event: JSONObject) {
        val request = request()!!
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"started\"")
        // The event carries the request's own requestId, kind and token, so the controller can
        // pair it with the request it sent.
        listOf("requestId", "kind", "token").forEach { event.put(it, request.getString(it)) }
        // The bridge's class is not visible here, so postMessage is found and called by
        // reflection.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, event.toString())
    }

    /**
     * Waits for a submit request whose id differs from previous. Passing null accepts the first
     * one.
     */
    fun nextSubmit(previous: String?): String {
        var id: String? = null
        until {
            id = request()?.takeIf { it.getString("kind") == "submit" }?.getString("requestId")?.takeIf { it != previous }
            id != null
        }
        return id!!
    }
}

private fun ActivityScenario<SystemImportActivity>.page() = Page(get { find(it.window.decorView)!! })

@RunWith(RobolectricTestRunner::class)
class SystemImportActivityTest {
    // Empty rule: ActivityScenario launches the activity, and the rule only reads its Compose
    // tree.
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun openingAnEmptyBatchShowsItsSummaryAndChecksTheSessionOutOfSight() {
        val scenario = open("empty-batch")
        // The batch is read off the main thread; the summary follows once it is in.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("本批次没有待导入记录").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("一键导入 0 条").assertIsNotEnabled()
        // The back office home page is loaded even for an empty batch, which is how the session
        // gets checked.
        assertEquals(SystemWebController.HOME_URL, scenario.page().shadow.lastLoadedUrl)
    }

    @Test
    fun guideWalksItsStepsWithoutTouchingTheBackOffice() {
        // The guide's transitions move only when the test advances the clock.
        compose.mainClock.autoAdvance = false
        val scenario = open("empty-batch", SystemImportActivity.EXTRA_GUIDE)
        val page = scenario.page()
        val activity = scenario.get { it }
        listOf("左右预览，有错再修改", "登录管理系统后台", "一次导入整批，查看处理结果").forEachIndexed { index, title ->
            val next = hasText(if (index == 2) "完成" else "下一步") and isEnabled()
            // Allows up to 200 × 50 ms = 10 s of virtual time for the button to become enabled and
            // the "第 n / 3 步" label to show.
            repeat(200) { if (compose.onAllNodes(next).fetchSemanticsNodes().isEmpty() || compose.onAllNodes(hasText("第 ${index + 1} / 3 步", substring = true)).fetchSemanticsNodes().isEmpty()) compose.mainClock.advanceTimeBy(50) }
            compose.onNode(hasText(title) and isHeading()).assertExists()
            compose.onNode(next).performClick()
        }
        assertTrue(activity.isFinishing)
        // The guide never loads any URL into the WebView.
        assertNull(page.shadow.lastLoadedUrl)
    }
}

/**
 * Batches with records. Opening one stops where the listing asks HemaProductParser (blank hidden
 * strings): the loading coroutine dies with the parser's initialisation error. These tests record
 * that error instead of letting the application's crash handler end the JVM, and drive the submit
 * loop that follows approval on the live activity.
 */
@RunWith(RobolectricTestRunner::class)
class SystemImportSubmissionTest {
    private val crashes = mutableListOf<Throwable>()
    private var handler: Thread.UncaughtExceptionHandler? = null

    @Before fun recordCrashes() {
        // The previous handler is kept so @After can put it back.
        handler = Thread.getDefaultUncaughtExceptionHandler()
        // Crashes arrive from background threads, hence the lock on the list.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> synchronized(crashes) { crashes += error } }
    }

    @After fun restore() = Thread.setDefaultUncaughtExceptionHandler(handler)

    /** A collected batch of lychee records and their approved drafts in the import ledger. */
    private fun approvedBatch(count: Int): Pair<String, List<ImportEntry>> {
        val products = CollectionRepository(app)
        val run = products.createRun(RunConfig(point = "广州市天河店"))
        products.savePage(run, ParseResult((1..count).map {
            ProductCandidate("妃子笑荔枝 $it 号", "妃子笑", "500g", BigDecimal("19.9"), platform = "小象")
        }, emptyList()))
        ImportRepository(app).use { ledger ->
            val drafts = products.products(run.id).map { row ->
                ledger.save(ledger.draftFor(row).draft.copy(
                    category = 0, priceType = 4, varietyId = "7", varietyName = "妃子笑", partnerId = "8",
                    partnerName = "爬虫测试-广州", priceDate = "2026-06-01", pricePerJin = "39.80",
                )).draft
            }
            // Approval takes each draft id with the digest of its content and returns the approved
            // ledger entries.
            return run.id to ledger.approvePlan(drafts.map { it.id to ImportRules.digest(it) })
        }
    }

    private fun ledger(entry: ImportEntry) = ImportRepository(app).use { it.entry(entry.draft.id)!! }

    private fun start(approved: List<ImportEntry>, batch: String): Pair<ActivityScenario<SystemImportActivity>, Page> {
        val scenario = open(batch)
        val page = scenario.page().apply { signIn() }
        // Launched in lifecycleScope, so closing the activity cancels the submit loop mid-entry.
        scenario.onActivity { it.lifecycleScope.launch { it.submitApproved(approved) } }
        return scenario to page
    }

    @Test
    fun systemTabBrowsesTheBackOfficeAndTakesItsSession() {
        // The back office tab needs no batch, so the batch id is empty.
        val scenario = open("", SystemImportActivity.EXTRA_BACKEND)
        val page = scenario.page()
        assertEquals(SystemWebController.HOME_URL, page.shadow.lastLoadedUrl)
        page.signIn()
        until { scenario.get { it.loggedIn } }
        assertTrue(crashes.isEmpty())
    }

    @Test
    fun reopeningRecoversAnInterruptedEntryAsUnknownThenListingStopsAtTheParser() {
        val (batch, approved) = approvedBatch(1)
        // Leaves the entry claimed as SUBMITTING, as a process that died mid-submit would.
        ImportRepository(app).use { assertEquals(ImportStatus.SUBMITTING, it.beginSubmit(approved[0].draft.id)!!.status) }
        open(batch)
        until { crashes.isNotEmpty() }
        assertEquals(ImportStatus.UNKNOWN, ledger(approved[0]).status)
        assertTrue(ledger(approved[0]).lastMessage.startsWith("上次提交的进程或页面已退出"))
        // The only crash is the listing's, raised inside a method whose name starts with
        // "included".
        assertTrue(crashes.single().stackTrace.any { it.methodName.startsWith("included") })
    }

    @Test
    fun submitEventsFinishEachClaimWithItsOutcome() {
        val (batch, approved) = approvedBatch(4)
        val page = start(approved, batch).second
        var request: String? = null
        listOf(
            JSONObject().put("outcome", "SUCCESS").put("message", "保存成功").put("evidence", "{\"receipt\":{\"status\":1}}"),
            JSONObject().put("outcome", "FAILED").put("message", "价格超出范围"),
            JSONObject().put("outcome", "NOT_SENT").put("message", "批准数据缺少字段"),
            JSONObject().put("outcome", "UNKNOWN").put("message", "保存请求没有返回"),
        ).forEach { event ->
            request = page.nextSubmit(request)
            // The payload carries the approved pricePerJin unchanged.
            assertEquals("39.80", page.request()!!.getJSONObject("payload").getString("pricePerJin"))
            page.answer(event.put("event", "submit"))
        }
        // Events are settled asynchronously, so the last entry's status marks the end.
        until { ledger(approved[3]).status == ImportStatus.UNKNOWN }
        assertEquals(
            listOf(ImportStatus.SUCCESS, ImportStatus.FAILED, ImportStatus.FAILED, ImportStatus.UNKNOWN),
            approved.map { ledger(it).status },
        )
        assertEquals("价格超出范围", ledger(approved[1]).lastMessage)
        // NOT_SENT is recorded as FAILED, with the ledger's own message rather than the page's.
        assertEquals("导入已取消或登录检查已失效，本条尚未发送", ledger(approved[2]).lastMessage)
    }

    @Test
    fun pauseStopsAfterTheCurrentEntry() {
        val (batch, approved) = approvedBatch(2)
        val (scenario, page) = start(approved, batch)
        page.nextSubmit(null)
        // The pause arrives while the first submit is outstanding. That entry still finishes, and
        // the second stays APPROVED.
        scenario.onActivity { it.requestPause() }
        page.answer(JSONObject().put("event", "submit").put("outcome", "SUCCESS").put("evidence", "{\"id\":\"41\"}"))
        until { scenario.get { it.message } == "导入已暂停，剩余记录保留" }
        assertEquals(listOf(ImportStatus.SUCCESS, ImportStatus.APPROVED), approved.map { ledger(it).status })
    }

    @Test
    fun closingMidSubmissionSettlesTheClaimAsUnknown() {
        val (batch, approved) = approvedBatch(1)
        val (scenario, page) = start(approved, batch)
        page.nextSubmit(null)
        // Destroying the activity interrupts the outstanding claim; its outcome is unknown, not
        // failed.
        scenario.close()
        until { ledger(approved[0]).status == ImportStatus.UNKNOWN }
        assertEquals("录入页面已关闭，保存结果需核验", ledger(approved[0]).lastMessage)
    }
}
