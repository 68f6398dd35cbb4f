/*
 * Turns the attached web probe's controller callbacks into shared test evidence: results go into
 * atomic references, and countdown latches are released for the thread waiting on each probe step.
 * Every callback first checks the cleaningUp flag. Most callbacks then pass a callback record,
 * timed from `started`, to recordCallback and call observeHost with a stage label. Request
 * identifiers tie each callback to one probe step; callbacks with other identifiers return early
 * or are ignored. All state is owned by the caller and passed in through the constructor, so the
 * listener holds no data of its own.
 */
package com.teldavo.lychee.debug

import com.teldavo.lychee.integration.SystemOption
import com.teldavo.lychee.integration.SystemSessionState
import com.teldavo.lychee.integration.SystemWebController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/*
 * Records the attached probe's web callbacks, releases the matching latches and
 * reports a failure for any unexpected result. Callbacks are ignored once cleanup has begun.
 */
internal class AttachedProbeListener(
        private val cleaningUp: AtomicBoolean,
        private val lastPageMessage: AtomicReference<String>,
        private val initialSession: CountDownLatch,
        private val callbacks: JSONArray,
        private val started: Long,
        private val instrumentation: ImportAttachedWebInstrumentation,
        private val host: Ref.ObjectRef<ImportAttachedWebHostActivity?>,
        private val states: JSONArray,
        private val parentIdentity: Ref.ObjectRef<Int?>,
        private val viewIdentity: Ref.ObjectRef<Int?>,
        private val failure: AtomicReference<String>,
        private val waits: List<CountDownLatch>,
        private val sessionState: AtomicReference<SystemSessionState?>,
        private val freshSession: CountDownLatch,
        private val varieties: AtomicReference<List<SystemOption>>,
        private val variety: CountDownLatch,
        private val partners: AtomicReference<List<SystemOption>>,
        private val partner: CountDownLatch,
        private val submission: AtomicReference<JSONObject?>,
        private val submit: CountDownLatch,
        private val cancelledPrepareCallbacks: AtomicInteger,
        private val structureCallbacks: AtomicInteger,
        private val structurePrepared: CountDownLatch,
        private val structureRejected: CountDownLatch
    ) : SystemWebController.Listener {
        override fun onPageState(loggedIn: Boolean, message: String) {
            if (cleaningUp.get()) return
            lastPageMessage.set(message)
            recordCallback(callbacks, started, "page-state", detail = message)
            observeHost(cleaningUp, instrumentation, host, started, states, parentIdentity, viewIdentity, failure, waits, "callback-page-state")
            // A logged-in page releases initialSession. A logged-out page is accepted only while
            // its message begins with one of the two loading prefixes; any other logged-out
            // message is reported as a failure.
            if (loggedIn) initialSession.countDown()
            else if (!message.startsWith("正在加载后台") && !message.startsWith("正在加载管理系统后台")) {
                failProbe(failure, waits, "离线页面终态失败：$message")
            }
        }

        override fun onSessionChecked(requestId: String, state: SystemSessionState, message: String) {
            // Only the correlated request "attached-probe-session" is handled. Session checks with
            // any other identifier are dropped without being recorded.
            if (cleaningUp.get() || requestId != "attached-probe-session") return
            sessionState.set(state); recordCallback(callbacks, started, "session", requestId, message)
            observeHost(cleaningUp, instrumentation, host, started, states, parentIdentity, viewIdentity, failure, waits, "callback-correlated-session")
            // The latch is released whatever the state, so a waiter wakes even for an
            // unauthenticated session; the failure is reported after the count-down.
            freshSession.countDown(); if (state != SystemSessionState.AUTHENTICATED) failProbe(failure, waits, "离线关联会话失败：$message")
        }

        override fun onLookup(requestId: String, kind: String, options: List<SystemOption>, error: String?) {
            if (cleaningUp.get()) return
            // Two identifiers are accepted, and the kind must agree with the identifier. For
            // example, "attached-probe-variety" arriving with kind "partner" reaches the else
            // branch, stores no options and releases neither latch.
            if (requestId != "attached-probe-variety" && requestId != "attached-probe-partner") return
            recordCallback(callbacks, started, kind, requestId, error.orEmpty())
            observeHost(cleaningUp, instrumentation, host, started, states, parentIdentity, viewIdentity, failure, waits, "callback-$kind")
            when {
                requestId == "attached-probe-variety" && kind == "variety" -> { varieties.set(options); variety.countDown() }
                requestId == "attached-probe-partner" && kind == "partner" -> { partners.set(options); partner.countDown() }
                else -> failProbe(failure, waits, "字典回调类型或请求标识不一致")
            }
            // The error is checked after the options are stored and the latch released. A non-null
            // error therefore fails the probe even when the identifier and kind matched.
            error?.let { failProbe(failure, waits, "离线字典失败：$it") }
        }

        override fun onProgress(message: String) {
            if (cleaningUp.get()) return
            // Progress callbacks carry no request identifier of their own, so they are recorded
            // under the approved submission's identifier.
            recordCallback(callbacks, started, "progress", "attached-probe-approved", message)
            observeHost(cleaningUp, instrumentation, host, started, states, parentIdentity, viewIdentity, failure, waits, "callback-progress")
        }

        override fun onSubmit(requestId: String, outcome: String, message: String, evidence: String) {
            if (cleaningUp.get() || requestId != "attached-probe-approved") return
            submission.set(JSONObject().put("outcome", outcome).put("message", message).put("evidence", evidence)); recordCallback(callbacks, started, "submit", requestId, message)
            observeHost(cleaningUp, instrumentation, host, started, states, parentIdentity, viewIdentity, failure, waits, "callback-submit")
            // Only the exact outcome "SUCCESS" passes; the submission latch has already been
            // released by this point.
            submit.countDown(); if (outcome != "SUCCESS") failProbe(failure, waits, "离线保存回调未成功：$outcome；$message")
        }

        /**
         * This callback neither records a callback nor observes the host; it only counts arrivals
         * per identifier and releases latches. Any callback for the cancelled prepare is a
         * failure. The reject step expects ok to be false, and the prepare step expects ok to be
         * true. Unknown identifiers are ignored.
         */
        override fun onPrepared(requestId: String, ok: Boolean, message: String, evidence: String) {
            if (cleaningUp.get()) return
            when (requestId) {
                "attached-probe-cancelled-prepare" -> { cancelledPrepareCallbacks.incrementAndGet(); failProbe(failure, waits, "取消的预填仍回调到原生监听器：$message") }
                "attached-probe-structure-reject" -> { structureCallbacks.incrementAndGet(); structureRejected.countDown(); if (ok) failProbe(failure, waits, "不匹配 action 的预填未被拒绝") }
                "attached-probe-structure-prepare" -> { structureCallbacks.incrementAndGet(); structurePrepared.countDown(); if (!ok) failProbe(failure, waits, "空 action Ajax 表单没有成功预填：$message") }
            }
        }
    }
