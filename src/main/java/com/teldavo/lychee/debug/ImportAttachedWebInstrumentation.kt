package com.teldavo.lychee.debug

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import com.teldavo.lychee.integration.SystemOption
import com.teldavo.lychee.integration.SystemSessionState
import com.teldavo.lychee.integration.SystemWebController
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * The web probe of [ImportWebInstrumentation], with the WebView attached to a window in
 * [ImportAttachedWebHostActivity]: session, correlated session, both lookups and one approved save
 * against the offline fixture page, while every callback also records the host's view state.
 */
class ImportAttachedWebInstrumentation : Instrumentation() {
    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        start()
    }

    override fun onStart() {
        val started = SystemClock.elapsedRealtime()
        val deadline = started + 60_000L
        val cleaningUp = AtomicBoolean(false)
        val lastPageMessage = AtomicReference("")
        val initialSession = CountDownLatch(1)
        val freshSession = CountDownLatch(1)
        val variety = CountDownLatch(1)
        val partner = CountDownLatch(1)
        val submit = CountDownLatch(1)
        val structurePrepared = CountDownLatch(1)
        val structureRejected = CountDownLatch(1)
        val waits = listOf(initialSession, freshSession, variety, partner, submit, structurePrepared, structureRejected)
        val callbacks = JSONArray()
        val states = JSONArray()
        val host = Ref.ObjectRef<ImportAttachedWebHostActivity?>()
        val parentIdentity = Ref.ObjectRef<Int?>()
        val viewIdentity = Ref.ObjectRef<Int?>()
        val failure = AtomicReference<String>()
        val sessionState = AtomicReference<SystemSessionState?>()
        val varieties = AtomicReference<List<SystemOption>>(emptyList())
        val partners = AtomicReference<List<SystemOption>>(emptyList())
        val submission = AtomicReference<JSONObject?>()
        val report = JSONObject()
            .put("diagnostic_type", "import-webview-attached")
            .put("fixture_only", true)
            .put("customer_save_verified", false)
        var controller: SystemWebController? = null
        var success = false
        try {
            host.element = startActivitySync(
                Intent(targetContext, ImportAttachedWebHostActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ) as ImportAttachedWebHostActivity
            runOnMainSync {
                val view = host.element!!.webView
                parentIdentity.element = System.identityHashCode(view.parent)
                viewIdentity.element = System.identityHashCode(view)
                controller = SystemWebController(
                    view,
                    AttachedProbeListener(
                        cleaningUp, lastPageMessage, initialSession, callbacks, started, this, host, states,
                        parentIdentity, viewIdentity, failure, waits, sessionState, freshSession, varieties,
                        variety, partners, partner, submission, submit, AtomicInteger(), AtomicInteger(),
                        structurePrepared, structureRejected,
                    ),
                )
                observeHost(cleaningUp, this, host, started, states, parentIdentity, viewIdentity, failure, waits, "loaded")
                view.loadDataWithBaseURL(SystemWebController.HOME_URL, FIXTURE, "text/html", "UTF-8", SystemWebController.HOME_URL)
            }
            val web = checkNotNull(controller)
            fun await(latch: CountDownLatch, stage: String) {
                val wait = deadline - SystemClock.elapsedRealtime()
                check(wait > 0L && latch.await(wait, TimeUnit.MILLISECONDS)) { "$stage 超时；${lastPageMessage.get()}" }
                failure.get()?.let { error(it) }
            }
            await(initialSession, "原生会话回调")
            runOnMainSync { web.checkSession("attached-probe-session") }
            await(freshSession, "关联会话回调")
            runOnMainSync { web.searchVarieties("attached-probe-variety", 0, "桂味") }
            await(variety, "品种字典回调")
            check(varieties.get().map(SystemOption::id) == listOf("v7", "v9")) { "同名候选没有完整返回" }
            runOnMainSync { web.searchPartners("attached-probe-partner", "离线商户-深圳") }
            await(partner, "收购商字典回调")
            check(partners.get().map(SystemOption::id) == listOf("p8")) { "收购商候选不一致" }
            val approved = JSONObject()
                .put("category", 0).put("priceType", 3)
                .put("varietyId", "v9").put("varietyName", "桂味")
                .put("partnerId", "p8").put("partnerName", "离线商户-深圳")
                .put("priceDate", "2026-10-03").put("pricePerJin", "18.50")
            runOnMainSync { web.submit("attached-probe-approved", approved) }
            await(submit, "保存回调")
            report.put("submission", submission.get())
            success = failure.get() == null
        } catch (error: Exception) {
            failProbe(failure, waits, error.toString())
        } finally {
            cleaningUp.set(true)
            runOnMainSync {
                controller?.close()
                host.element?.finish()
            }
        }
        report.put("status", if (success) "success" else "failed")
            .put("error", failure.get())
            .put("callbacks", callbacks)
            .put("states", states)
            .put("session_state", sessionState.get()?.name)
            .put("elapsed_ms", SystemClock.elapsedRealtime() - started)
        val result = Bundle()
        runCatching {
            val file = File(targetContext.cacheDir, "import-attached-web-probe.json")
            file.writeText(report.toString(2))
            result.putString("report_file", file.absolutePath)
        }.onFailure {
            success = false
            result.putString("error", "组件报告保存失败：$it")
        }
        failure.get()?.let { result.putString("error", it) }
        result.putString("status", if (success) "success" else "failed")
        result.putBoolean("fixture_only", true)
        finish(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
    }

    private companion object {
        // The detached probe's fixture page, served from the back office's own home address.
        val FIXTURE: String by lazy { ImportWebInstrumentation().fixtureHtml() }
    }
}

/** Appends one callback record, with its time since the probe started. */
internal fun recordCallback(callbacks: JSONArray, started: Long, event: String, requestId: String = "", detail: String = "") {
    synchronized(callbacks) {
        callbacks.put(
            JSONObject()
                .put("event", event)
                .put("requestId", requestId)
                .put("detail", detail.take(300))
                .put("elapsedMs", SystemClock.elapsedRealtime() - started),
        )
    }
}

/**
 * Records the host and its WebView at this point, and fails the run once the view has been
 * detached, replaced or moved to another parent.
 */
internal fun observeHost(
    cleaningUp: AtomicBoolean,
    instrumentation: ImportAttachedWebInstrumentation,
    host: Ref.ObjectRef<ImportAttachedWebHostActivity?>,
    started: Long,
    states: JSONArray,
    parentIdentity: Ref.ObjectRef<Int?>,
    viewIdentity: Ref.ObjectRef<Int?>,
    failure: AtomicReference<String>,
    waits: List<CountDownLatch>,
    stage: String,
) {
    if (cleaningUp.get()) return
    val activity = host.element
    val view = activity?.webView
    val state = JSONObject()
        .put("stage", stage)
        .put("elapsedMs", SystemClock.elapsedRealtime() - started)
        .put("hostFinishing", activity?.isFinishing ?: true)
        .put("attached", view?.isAttachedToWindow == true)
        .put("width", view?.width ?: 0)
        .put("height", view?.height ?: 0)
        .put("orientation", instrumentation.targetContext.resources.configuration.orientation)
    synchronized(states) { states.put(state) }
    when {
        activity == null || view == null || activity.isFinishing -> failProbe(failure, waits, "宿主页面已结束：$stage")
        System.identityHashCode(view) != viewIdentity.element ||
            System.identityHashCode(view.parent) != parentIdentity.element -> failProbe(failure, waits, "WebView 已被替换或移出宿主：$stage")
    }
}

/** Keeps the first failure and releases every waiter so the probe ends at once. */
internal fun failProbe(failure: AtomicReference<String>, waits: List<CountDownLatch>, message: String) {
    failure.compareAndSet(null, message)
    waits.forEach(CountDownLatch::countDown)
}
