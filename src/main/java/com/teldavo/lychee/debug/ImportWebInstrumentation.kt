/*
 * Runs an offline end-to-end check of SystemWebController inside a debug APK. A WebView loads a
 * local fixture page that fakes the backend, and the instrumentation thread then steps through
 * login state, a variety lookup, one submit and a readback of what the page recorded. Each stage
 * is started on the main thread and awaited on the instrumentation thread through its own
 * CountDownLatch, and listener callbacks hand their results across in AtomicReferences. The
 * outcome is saved as a JSON report in the target's cache directory and also returned through
 * finish().
 */
package com.teldavo.lychee.debug

import android.app.Activity
import android.app.Instrumentation
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import com.teldavo.lychee.integration.SystemOption
import com.teldavo.lychee.integration.SystemWebController
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class ImportWebInstrumentation : Instrumentation() {
    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        // start() makes the framework call onStart on a separate instrumentation thread, so
        // onStart can block on latches while the main thread delivers the listener callbacks.
        start()
    }

    override fun onStart() {
        val started = SystemClock.elapsedRealtime()
        // One 45-second budget is shared by all stages, so a slow early stage shortens the time
        // left for later ones.
        val deadline = started + 45_000L
        val sessionReady = CountDownLatch(1)
        val lookupReady = CountDownLatch(1)
        val submitReady = CountDownLatch(1)
        val readbackReady = CountDownLatch(1)
        // These references are written by callbacks on the main thread and read here only after
        // the matching latch opens.
        val pageMessage = AtomicReference("")
        val options = AtomicReference<List<SystemOption>>(emptyList())
        val lookupError = AtomicReference<String?>(null)
        val submission = AtomicReference<JSONObject?>(null)
        val mockRequests = AtomicReference<String?>(null)
        // The verification flags stay fixed at these values whatever the outcome, because
        // everything here runs against the fixture only.
        val report = JSONObject()
            .put("diagnostic_type", "import-webview-component")
            .put("runtime", "android-main-debug-apk")
            .put("fixture_only", true)
            .put("customer_login_verified", false)
            .put("customer_save_verified", false)
            .put("customer_network_requested", false)
            .put("real_database_written", false)

        val result = Bundle()
        var success = false
        // These are vars assigned inside the main-thread block; runOnMainSync returns only after
        // that block finishes, so reading them afterwards sees the assigned values.
        var controllerRef: SystemWebController? = null
        var viewRef: WebView? = null
        try {
            runOnMainSync {
                val view = WebView(targetContext).also { viewRef = it }
                // The WebView is never added to a window here, so it is measured and laid out by
                // hand to give it a fixed 1080x1920 size.
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, 1080, 1920)
                controllerRef = SystemWebController(
                    view,
                    object : SystemWebController.Listener {
                        override fun onPageState(loggedIn: Boolean, message: String) {
                            pageMessage.set(message)
                            // Only a logged-in page state opens the session latch; other page
                            // states just update the message that timeout errors report.
                            if (loggedIn) sessionReady.countDown()
                        }

                        override fun onLookup(requestId: String, kind: String, values: List<SystemOption>, error: String?) {
                            // Callbacks for other request ids or kinds are ignored, so only the
                            // lookup started below can open this latch.
                            if (requestId != "web-probe-lookup" || kind != "variety") return
                            options.set(values)
                            lookupError.set(error)
                            lookupReady.countDown()
                        }

                        override fun onSubmit(requestId: String, result: String, message: String, evidence: String) {
                            if (requestId != "web-probe-approved") return
                            submission.set(
                                JSONObject()
                                    .put("outcome", result)
                                    .put("message", message)
                                    .put("evidence", evidence)
                            )
                            submitReady.countDown()
                        }
                    }
                )
                // HOME_URL serves as both the base URL and the history URL, so relative URLs in
                // the fixture, such as the form action, resolve against it.
                view.loadDataWithBaseURL(
                    SystemWebController.HOME_URL,
                    fixtureHtml(),
                    "text/html",
                    "UTF-8",
                    SystemWebController.HOME_URL
                )
            }
            val controller = checkNotNull(controllerRef)
            fun awaitStage(latch: CountDownLatch, maximumMillis: Long, stage: String) {
                // Each wait is the smaller of the stage cap and the time left. For example, with
                // 38 seconds gone the submit stage waits min(12000, 7000) = 7000 ms; if nothing is
                // left, the short-circuit fails the check without waiting.
                val waitMillis = minOf(maximumMillis, deadline - SystemClock.elapsedRealtime())
                check(waitMillis > 0L && latch.await(waitMillis, TimeUnit.MILLISECONDS)) {
                    "$stage 超时；${pageMessage.get()}"
                }
            }
            awaitStage(sessionReady, 18_000L, "原生会话回调")
            runOnMainSync { controller.searchVarieties("web-probe-lookup", 0, "桂味") }
            awaitStage(lookupReady, 10_000L, "字典回调")
            check(lookupError.get() == null) { lookupError.get().orEmpty() }
            val candidates = options.get()
            // Both fixture rows share one name, and the check requires v7 then v9 in that order,
            // so it fails if the controller drops either row or reorders them.
            check(candidates.map(SystemOption::id) == listOf("v7", "v9") && candidates.all { it.name == "桂味" }) {
                "同名候选没有完整返回"
            }
            report.put(
                "variety_candidates",
                JSONArray(candidates.map { JSONObject().put("id", it.id).put("name", it.name) })
            )

            val approved = JSONObject()
                .put("category", 0).put("priceType", 3)
                .put("varietyId", "v9").put("varietyName", "桂味")
                .put("partnerId", "p8").put("partnerName", "离线商户-深圳")
                .put("priceDate", "2026-10-03").put("pricePerJin", "18.50")
            runOnMainSync { controller.submit("web-probe-approved", approved) }
            awaitStage(submitReady, 12_000L, "保存回调")
            report.put("submission", submission.get())
            // The mock backend answers the add path with status 1, and the callback must report
            // SUCCESS for that reply.
            check(submission.get()?.optString("outcome") == "SUCCESS") {
                "离线保存回调未成功：${submission.get()}"
            }
            runOnMainSync {
                viewRef!!.evaluateJavascript(
                    "JSON.stringify({saveCount:window.mockSaveCount,body:Object.fromEntries(new URLSearchParams(window.mockSaveBody)),unexpectedRequests:window.mockUnexpectedRequests})"
                ) { mockRequests.set(it); readbackReady.countDown() }
            }
            awaitStage(readbackReady, 4_000L, "请求体回读")
            val rawMock = mockRequests.get()
            check(rawMock != null) { "没有回读结果" }
            // evaluateJavascript 返回的是 JSON 字符串字面量，需先解出字符串再解析对象。
            val mock = JSONObject(JSONTokener(rawMock).nextValue() as String)
            // Exactly one save must reach the mock fetch, and no other request may be attempted.
            check(mock.getInt("saveCount") == 1 && mock.getInt("unexpectedRequests") == 0) {
                "保存次数或离线请求边界不正确：$mock"
            }
            val saved = mock.getJSONObject("body")
            // The single pricePerJin value must show up in all three price fields. The category
            // and varietyId must arrive as type and product_type.
            val expectedFields = mapOf(
                "type" to "0", "price_type" to "3", "product_type" to "v9",
                "partner_id" to "p8", "pricedate" to "2026-10-03",
                "high_price" to "18.50", "low_price" to "18.50", "s_price" to "18.50"
            )
            expectedFields.forEach { (field, expected) ->
                check(saved.optString(field) == expected) { "批准字段不一致：$field" }
            }
            report.put("mock_request_readback", mock)
                .put("approved_snapshot", approved)
                .put("approved_fields_verified", expectedFields.size)
            report.put("status", "success")
            success = true
        } catch (failure: Exception) {
            // Any failed check or exception is recorded here, and the last page message is kept
            // for context, since timeouts are the common failure.
            report.put("status", "failed").put("error", failure.toString())
                .put("last_page_message", pageMessage.get())
        } finally {
            // Cleanup also runs after a failure. The null-safe calls cover the case where creating
            // the WebView or the controller threw.
            runOnMainSync {
                controllerRef?.close()
                viewRef?.destroy()
            }
        }

        report.put("elapsed_ms", SystemClock.elapsedRealtime() - started)
        try {
            val reportFile = File(targetContext.cacheDir, "import-web-probe.json")
            reportFile.writeText(report.toString(2))
            result.putString("report_file", reportFile.absolutePath)
        } catch (error: Exception) {
            // If the report cannot be written, the run counts as failed even when every stage
            // passed.
            success = false
            result.putString("error", "组件报告保存失败：$error")
        }
        result.putString("status", if (success) "success" else "failed")
        // If the report holds a stage error, it replaces any report-writing error put above,
        // because putString overwrites the same key.
        if (report.has("error")) result.putString("error", report.optString("error"))
        result.putBoolean("fixture_only", true)
        result.putBoolean("customer_save_verified", false)
        finish(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
    }

    /**
     * The fixture's CSP denies connections and form posts. Its script replaces fetch with a mock
     * that serves the two search paths and the add path, counts saves and keeps the last request
     * body. Any other origin, method or path, and any XMLHttpRequest or WebSocket use, raises
     * mockUnexpectedRequests. The jQuery stub gives serializeArray over named, enabled, non-button
     * form elements.
     */
    internal fun fixtureHtml(): String = """
<!doctype html><html><head><meta charset="UTF-8">
<meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'unsafe-inline'; connect-src 'none'; form-action 'none'; base-uri 'none'">
</head><body><form id="AppForm" method="post" action="/Admin/PriceInfo/add">
<select name="type" id="typeid"><option value="0">荔枝</option><option value="1">龙眼</option></select>
<select name="price_type" id="typeid"><option value="3">批发价</option></select>
<input type="hidden" name="product_type" id="pnameid"><input name="pname" id="pname">
<input type="hidden" name="partner_id" id="nameid"><input name="name" id="name">
<input type="date" name="pricedate"><input name="high_price" id="hprice"><input name="low_price" id="lprice">
<input name="s_price" id="sprice"><button type="submit">保存</button></form>
<script>
window.mockSaveCount=0;window.mockSaveBody='';window.mockUnexpectedRequests=0;
window.jQuery=function(form){return {serializeArray:function(){return Array.from(form.elements)
  .filter(function(e){return e.name&&!e.disabled&&!/^(submit|button)$/.test(e.type)})
  .map(function(e){return {name:e.name,value:e.value}})}}};
window.jQuery.fn={serializeArray:function(){}};window.jQuery.App={};
window.fetch=async function(url,options){
  var parsed=new URL(url),path=parsed.pathname,data;
  if(parsed.origin!=='https://backend.example'||options.method!=='POST'){window.mockUnexpectedRequests++;throw Error('unexpected offline request')}
  if(path==='/Admin/ProductInfo/Search'){data=[{id:'v7',name:'桂味'},{id:'v9',name:'桂味'}]}
  else if(path==='/Admin/PartnerInfo/Search'){data=[{id:'p8',name:'离线商户-深圳',city:'深圳'}]}
  else if(path==='/Admin/PriceInfo/add'){window.mockSaveCount++;window.mockSaveBody=options.body;data={status:1,msg:'保存成功',id:'offline-fixture-only'}}
  else{window.mockUnexpectedRequests++;throw Error('unexpected offline path')}
  return {status:200,url:String(url),text:async function(){return JSON.stringify(data)}};
};
window.XMLHttpRequest=function(){window.mockUnexpectedRequests++;throw Error('offline fixture forbids XMLHttpRequest')};
window.WebSocket=function(){window.mockUnexpectedRequests++;throw Error('offline fixture forbids WebSocket')};
</script></body></html>""".trimIndent()
}
