/*
 * Drives a WebView that is held to one backend origin: it sets up the WebView, rejects navigation
 * and subresource loads outside that origin, injects two asset scripts into the home page, and
 * exchanges JSON commands and events with them through a JavaScript interface whose name is random
 * for each instance. Public calls hop to the main thread through onMain. dispatch then records a
 * Pending entry, keyed by a fresh token and with its own timeout, and Bridge.postMessage matches
 * each reply by token, requestId and kind before reporting through Listener. A generation counter
 * goes up on every page start and on every session expiry, and it makes stale script, timeout and
 * cookie callbacks ignore themselves. Session waits (queuedSession, loginContinuation) and a
 * logout flow (expireBackendSession, completeBackendCookieReset, finishBackendCookieReset,
 * navigateLogin) share flags that onPageStarted and onPageFinished read to decide whether the page
 * that finished loading is acceptable.
 */
package com.teldavo.lychee.integration

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.teldavo.lychee.BuildConfig
import com.teldavo.lychee.diagnostic.AppLog

import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the WebView's settings, clients and JavaScript interface for its whole life; callers must
 * call close to detach the interface. readOnlyFormDiagnostics only has an effect in debug builds,
 * where POSTs to the price add endpoint are answered locally with an empty 403.
 */
class SystemWebController(
    private val webView: WebView,
    private val listener: Listener,
    private val readOnlyFormDiagnostics: Boolean = false,
) {
    /**
     * Four callbacks (onProgress, onSessionChecked, onPrepared, onFormStructure) have empty
     * default bodies, so an implementation must supply only onPageState, onSubmit and onLookup.
     */
    interface Listener {
        fun onProgress(message: String) {}
        fun onSessionChecked(requestId: String, state: SystemSessionState, message: String) {}
        fun onPageState(loggedIn: Boolean, message: String)
        fun onPrepared(requestId: String, ok: Boolean, message: String, evidence: String) {}
        fun onFormStructure(requestId: String, ok: Boolean, message: String, evidence: String) {}
        fun onSubmit(requestId: String, outcome: String, message: String, evidence: String)
        fun onLookup(
            requestId: String,
            kind: String,
            options: List<SystemOption>,
            error: String?,
        )
    }

    companion object {
        /**
         * Base for every backend URL built here, and also the URL passed to
         * CookieManager.setCookie when cookies are expired.
         */
        private const val BACKEND_ORIGIN = "https://backend.example"
        /**
         * Shown whenever the controller cannot prove that the backend session ended;
         * manualSessionExitRequired keeps it in force until a login page finishes loading.
         */
        private const val MANUAL_SESSION_EXIT_MESSAGE =
            "无法确认后台会话已退出，请在网页手动退出后重新登录"
        const val HOME_URL = "$BACKEND_ORIGIN/Admin/Index/index"
        const val LOGIN_URL = "$BACKEND_ORIGIN/Admin/Public/login"
        /**
         * Pages whose cookies are read and expired during expireBackendSession; the current admin
         * page is added to this set when its path passes the checks there.
         */
        private val BACKEND_COOKIE_URLS = setOf(
            HOME_URL,
            LOGIN_URL,
            "$BACKEND_ORIGIN/Admin/PriceInfo/add",
            "$BACKEND_ORIGIN/Admin/ProductInfo/Search",
            "$BACKEND_ORIGIN/Admin/PartnerInfo/Search",
        )
        /**
         * Every cookie name read by backendCookieNames must fully match this pattern; otherwise
         * the read throws and the logout falls back to a manual exit.
         */
        private val BACKEND_COOKIE_NAME = Regex("")
    }

    /**
     * All timeouts are posted to the main looper, so they run on the same thread that changes the
     * controller's state and need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Random for each instance; the injected script looks the interface up as window[bridgeName],
     * and close removes it by this same name.
     */
    private val bridgeName = "TeldavoBridge_${UUID.randomUUID().toString().replace("-", "")}"
    /**
     * Both assets are read once, when the object is built, and inlined into the install script on
     * every home page load; a missing asset makes the constructor throw.
     */
    private val script = webView.context.assets.open("system-integration.js").bufferedReader().use { it.readText() }
    private val sourceTagScript = webView.context.assets.open("source-tag-integration.js").bufferedReader().use { it.readText() }
    /**
     * Keyed by token, in insertion order. dispatch keeps at most one entry for each requestId, and
     * at most one submit or apple-prepare entry in total.
     */
    private val pending = linkedMapOf<String, Pending>()
    /**
     * Atomic because shouldInterceptRequest, which increments it, runs on a WebView worker thread
     * rather than the main thread.
     */
    private val blockedDiagnosticSaves = AtomicInteger()
    /**
     * Once true it is never reset; most entry points and callbacks return early when it is set.
     */
    private var closed = false
    /**
     * True only after the install script has returned 'ready' on the home page for the current
     * generation; dispatch refuses all work until then.
     */
    private var ready = false
    /**
     * Holds the generation whose install script is still being evaluated, so repeated
     * page-finished events do not inject the runtime twice.
     */
    private var installingGeneration: Int? = null
    /**
     * Incremented by onPageStarted and expireBackendSession; async callbacks capture it and drop
     * their results when it has moved on.
     */
    private var generation = 0
    private var pageTimeout: Runnable? = null
    /**
     * A checkSession request waiting for the home page to load and the runtime to become ready,
     * with a deadline 30 seconds out.
     */
    private var queuedSession: SessionWait? = null
    /**
     * A login request started with a requestId; it waits up to 120 seconds for the user to log in,
     * after which a session check answers it.
     */
    private var loginContinuation: SessionWait? = null
    private var manualSessionExitRequired = false
    /**
     * Non-null while cookie expirations are outstanding. loadHome and navigateLogin refuse to
     * navigate during that time, and any page start while it is set forces a manual exit.
     */
    private var backendCookieReset: BackendCookieReset? = null
    /**
     * Bumped whenever a reopenLogin attempt is settled or cancelled, so its script callback and
     * its 2-second timeout can tell they are stale.
     */
    private var reopenLoginSequence = 0
    private var reopenLoginTimeout: Runnable? = null
    /**
     * Set by navigateLogin with verifySessionExit; onPageFinished then requires the finished page
     * to be the login page of the generation recorded in cookieResetLoginGeneration.
     */
    private var loginAfterCookieReset = false
    private var cookieResetLoginGeneration: Int? = null
    /**
     * Set after loading an observed logout URL; if that load ends anywhere other than the login
     * page, onPageFinished sends the WebView to the login page.
     */
    private var loginAfterObservedLogout = false
    private var pageLoading = false

    val diagnosticSaveRequestsBlocked: Int
        get() = blockedDiagnosticSaves.get()

    /**
     * configure runs before any URL can be loaded, so the bridge, the request filter and the
     * navigation filter are in place for the first page.
     */
    init {
        configure()
        AppLog.info("SystemWeb", "后台 WebView 适配已初始化")
    }

    /**
     * Turns on JavaScript and DOM storage for the backend's scripts, and turns off file and
     * content access, mixed content, popups and saved form data.
     */
    private fun configure() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            @Suppress("DEPRECATION")
            saveFormData = false
            safeBrowsingEnabled = true
        }
        // Third-party cookies are refused for this WebView, so only first-party cookies from the
        // backend origin are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        webView.addJavascriptInterface(Bridge(), bridgeName)
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation. rejectNavigation returns true for any URL
            // that fails trustedOrigin or whose path is not under /Admin/.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = rejectNavigation(request.url)

            // Older overload that takes a string URL; it gets the same decision through a parsed
            // Uri.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                rejectNavigation(Uri.parse(url))

            // Returning null lets the WebView load the request normally; every request from
            // another origin, subframes and scripts included, gets an empty 403 instead.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // In read-only diagnostic mode the save endpoint is never reached.
                if (
                    BuildConfig.DEBUG &&
                    readOnlyFormDiagnostics &&
                    request.method.equals("POST", ignoreCase = true) &&
                    trustedOrigin(request.url) &&
                    request.url.path.orEmpty().trimEnd('/')
                        .equals("/Admin/PriceInfo/add", ignoreCase = true)
                ) {
                    // Counts each blocked save so that diagnosticSaveRequestsBlocked can show that
                    // the diagnostic run never reached the endpoint.
                    blockedDiagnosticSaves.incrementAndGet()
                    return WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        403,
                        "Read-only diagnostic",
                        emptyMap(),
                        ByteArrayInputStream(ByteArray(0)),
                    )
                }
                if (trustedOrigin(request.url)) return null
                return WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    403,
                    "Blocked",
                    emptyMap(),
                    ByteArrayInputStream(ByteArray(0)),
                )
            }

            // A page start while a cookie reset or a reopenLogin wait is active means a navigation
            // this controller did not plan, so the session exit can no longer be confirmed and a
            // manual exit becomes required.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (closed) return
                if (backendCookieReset != null || reopenLoginTimeout != null) {
                    manualSessionExitRequired = true
                }
                cancelBackendCookieReset()
                val startedPage = when {
                    isHome(url) -> "home"
                    isLogin(url) -> "login"
                    else -> "other"
                }
                AppLog.info("SystemWeb", "后台页面开始加载 page=$startedPage")
                // Clearing ready and bumping generation makes every in-flight install, dispatch
                // and reopen callback from the previous page ignore its result.
                ready = false
                pageLoading = true
                val current = ++generation
                // Records which load belongs to the post-reset login, so onPageFinished can ignore
                // finish events from earlier loads or from redirects.
                if (loginAfterCookieReset) cookieResetLoginGeneration = current
                // Any operation in flight when the page changes is ended here. A dispatched submit
                // is reported as UNKNOWN, and correlated session checks get LOGIN_REQUIRED when
                // the new page is the login page.
                interruptPending(
                    "页面已跳转，尚未完成的操作需要核验",
                    if (isLogin(url)) SystemSessionState.LOGIN_REQUIRED else SystemSessionState.UNAVAILABLE,
                )
                // A queued session check only makes sense while heading to the home or login page;
                // any other page answers it as UNAVAILABLE.
                if (!isHome(url) && !isLogin(url)) {
                    finishQueuedSession(
                        SystemSessionState.UNAVAILABLE,
                        "后台已离开首页，登录检查已取消",
                    )
                }
                // Only one load timeout exists at a time. The new one fires after 30 seconds and
                // acts only if this generation never became ready.
                pageTimeout?.let(handler::removeCallbacks)
                val timeoutGeneration = generation
                val timeout = Runnable {
                    if (!closed && generation == timeoutGeneration && !ready) {
                        AppLog.warn("SystemWeb", "后台页面加载超时")
                        view.stopLoading()
                        pageLoading = false
                        failSessionWaits("后台加载超时")
                        listener.onPageState(false, "后台加载超时，请重新打开并登录")
                    }
                }
                pageTimeout = timeout
                handler.postDelayed(timeout, 30_000)
                // The navigation filter should already have blocked off-origin loads; this stops
                // any that still start and fails the session waits.
                if (!trustedOrigin(Uri.parse(url))) {
                    view.stopLoading()
                    failSessionWaits("已阻止未授权后台地址")
                    listener.onPageState(false, "已阻止未授权后台地址")
                } else {
                    listener.onPageState(false, "正在加载后台，请由本人完成登录")
                }
            }

            // Decides what a finished page means. The order is: post-reset login check,
            // manual-exit gate, observed-logout redirect, then non-home handling, and only a home
            // page reaches installScript.
            override fun onPageFinished(view: WebView, url: String) {
                if (closed) return
                // While waiting for the post-reset login, finish events from other generations or
                // for an intermediate URL (url differs from view.url) are ignored, and pageLoading
                // and the load timeout are left as they are.
                if (
                    loginAfterCookieReset &&
                    (cookieResetLoginGeneration != generation || url != view.url)
                ) {
                    return
                }
                pageLoading = false
                pageTimeout?.let(handler::removeCallbacks)
                pageTimeout = null
                // After cookies were expired, the first page to finish must be the login page; any
                // other page means the session survived, and the user must log out manually.
                if (loginAfterCookieReset) {
                    loginAfterCookieReset = false
                    cookieResetLoginGeneration = null
                    if (!isLogin(url)) {
                        requireManualSessionExit()
                        return
                    }
                }
                // The manual-exit requirement is cleared only when the login page finishes
                // loading; until then every other page just shows the message again.
                if (manualSessionExitRequired) {
                    if (!isLogin(url)) {
                        listener.onPageState(false, MANUAL_SESSION_EXIT_MESSAGE)
                        return
                    }
                    manualSessionExitRequired = false
                }
                // If the observed logout URL ended somewhere other than the login page, the
                // controller goes to the login page itself, with verifySessionExit so the next
                // finish is checked again.
                if (loginAfterObservedLogout) {
                    loginAfterObservedLogout = false
                    if (!isLogin(url)) {
                        navigateLogin(null, verifySessionExit = true)
                        return
                    }
                }
                // Only the home page hosts the runtime, so every other page leaves ready false and
                // returns without injecting anything.
                if (!isHome(url)) {
                    ready = false
                    if (isLogin(url)) {
                        finishQueuedSession(
                            SystemSessionState.LOGIN_REQUIRED,
                            "请先完成后台登录",
                        )
                        // The login continuation is told that login is still required but is left
                        // in place, because listener.onSessionChecked is called directly instead
                        // of sessionChecked.
                        loginContinuation?.let { waiting ->
                            listener.onSessionChecked(
                                waiting.requestId,
                                SystemSessionState.LOGIN_REQUIRED,
                                "请在后台页面完成登录",
                            )
                        }
                    }
                    listener.onPageState(
                        false,
                        if (isLogin(url)) {
                            "请在后台页面手动登录，再打开后台首页"
                        } else {
                            "请从完整后台首页打开录入功能"
                        },
                    )
                    return
                }
                // installScript itself skips the work if the runtime is ready or already
                // installing for this generation.
                installScript()
            }

            // The request is always cancelled. All pending work and session waits fail, and any
            // logout in progress is abandoned; generation is not changed here.
            override fun onReceivedSslError(
                view: WebView,
                errorHandler: SslErrorHandler,
                error: SslError,
            ) {
                AppLog.error("SystemWeb", "后台证书校验失败 code=${error.primaryError}")
                errorHandler.cancel()
                cancelBackendCookieReset()
                loginAfterCookieReset = false
                ready = false
                pageLoading = false
                interruptPending("后台证书校验失败，操作已停止")
                failSessionWaits("后台证书校验失败，不能继续")
                listener.onPageState(false, "后台证书校验失败，不能继续")
            }

            // Only errors for the main frame matter; failed subresources, including the 403s made
            // by shouldInterceptRequest, are ignored.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                if (!request.isForMainFrame || closed) return
                cancelBackendCookieReset()
                loginAfterCookieReset = false
                AppLog.error("SystemWeb", "后台主页加载失败 code=${error.errorCode}")
                ready = false
                pageLoading = false
                interruptPending(
                    "后台页面加载失败，尚未完成的保存需要核验",
                    SystemSessionState.UNAVAILABLE,
                )
                failSessionWaits("后台页面加载失败，请检查网络")
                listener.onPageState(false, "后台页面加载失败，请检查网络")
            }

            // HTTP error statuses are only logged; the page still goes through onPageFinished as
            // usual.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse,
            ) {
                if (request.isForMainFrame && !closed) {
                    AppLog.warn("SystemWeb", "后台主页 HTTP 错误 status=${response.statusCode}")
                }
            }
        }
    }

    /**
     * While a cookie reset is running this only reports progress. Otherwise it clears every logout
     * flag and loads the home page; manualSessionExitRequired stays set, so onPageFinished will
     * still show the manual-exit message.
     */
    fun loadHome() = onMain {
        if (backendCookieReset != null) {
            listener.onProgress("正在退出当前后台会话，请稍候")
        } else {
            cancelBackendCookieReset()
            loginAfterCookieReset = false
            cookieResetLoginGeneration = null
            loginAfterObservedLogout = false
            if (!closed) webView.loadUrl(HOME_URL)
        }
    }

    /**
     * Starts a re-login by ending the current session. It first asks the page runtime for a logout
     * URL it has seen, and falls back to expiring cookies when there is no such URL, after 2
     * seconds, or on failure. It does nothing while a submit, apple-prepare or form-diagnose
     * operation is pending.
     */
    fun reopenLogin() = onMain {
        if (closed || backendCookieReset != null || reopenLoginTimeout != null) return@onMain
        val hasMutation = pending.values.any {
            it.kind == "submit" || it.kind == "apple-prepare" || it.kind == "form-diagnose"
        }
        if (hasMutation) return@onMain
        cancelLoginContinuation()
        loginAfterCookieReset = false
        cookieResetLoginGeneration = null
        // Without a ready runtime on the home page there is no one to ask, so the cookie-expiry
        // path starts at once.
        if (!ready || !isHome(webView.url.orEmpty())) {
            expireBackendSession()
            return@onMain
        }
        // The captured generation and sequence let the timeout and the script callback each check
        // that the other has not already settled this attempt.
        val expectedGeneration = generation
        val expectedSequence = ++reopenLoginSequence
        val timeout = Runnable {
            if (closed || generation != expectedGeneration || reopenLoginSequence != expectedSequence) {
                return@Runnable
            }
            reopenLoginTimeout = null
            reopenLoginSequence++
            expireBackendSession()
        }
        reopenLoginTimeout = timeout
        handler.postDelayed(timeout, 2_000)
        // evaluateJavascript can throw, for example on a destroyed WebView; onFailure then falls
        // back to cookie expiry, guarded by the same staleness checks.
        runCatching {
            webView.evaluateJavascript(
                "window.__TeldavoSystemRuntime && " +
                    "window.__TeldavoSystemRuntime.observedLogoutUrl();",
            ) { rawResult ->
                if (
                    closed ||
                    generation != expectedGeneration ||
                    reopenLoginSequence != expectedSequence
                ) {
                    return@evaluateJavascript
                }
                // reopenLoginTimeout is cleared before loadUrl; otherwise onPageStarted would see
                // it and demand a manual exit.
                handler.removeCallbacks(timeout)
                reopenLoginTimeout = null
                reopenLoginSequence++
                val observedLogoutUrl = runCatching {
                    // The callback gets a JSON-encoded value, so wrapping it in brackets lets
                    // JSONArray decode a quoted string; anything unparsable becomes an empty
                    // string and falls through to expireBackendSession.
                    JSONArray("[$rawResult]").optString(0)
                }.getOrDefault("")
                val observed = runCatching { Uri.parse(observedLogoutUrl) }.getOrNull()
                // Accepted only on the backend origin, under /Admin/, with a last segment of
                // logout, loginout, signout or exit (optional trailing slash, any case); for
                // example /Admin/Public/logout passes and /Admin/Public/logouts does not.
                if (
                    observed != null &&
                    trustedOrigin(observed) &&
                    observed.path.orEmpty().startsWith("/Admin/", ignoreCase = true) &&
                    Regex("/(logout|loginout|signout|exit)/?$", RegexOption.IGNORE_CASE)
                        .containsMatchIn(observed.path.orEmpty())
                ) {
                    loginAfterObservedLogout = true
                    listener.onPageState(false, "正在退出当前后台会话，请重新登录")
                    webView.loadUrl(observedLogoutUrl)
                } else {
                    expireBackendSession()
                }
            }
        }.onFailure {
            if (!closed && generation == expectedGeneration && reopenLoginSequence == expectedSequence) {
                handler.removeCallbacks(timeout)
                reopenLoginTimeout = null
                reopenLoginSequence++
                expireBackendSession()
            }
        }
    }

    /**
     * Bumping reopenLoginSequence invalidates any reopenLogin callback still in flight, and
     * removing both timeouts stops them from forcing a manual exit later. loginAfterCookieReset is
     * left for callers to clear.
     */
    private fun cancelBackendCookieReset() {
        reopenLoginSequence++
        reopenLoginTimeout?.let(handler::removeCallbacks)
        reopenLoginTimeout = null
        backendCookieReset?.let { handler.removeCallbacks(it.timeout) }
        backendCookieReset = null
    }

    /**
     * Ends everything that depends on the current session and leaves manualSessionExitRequired
     * set, which only a finished login page clears.
     */
    private fun requireManualSessionExit() {
        cancelBackendCookieReset()
        loginAfterCookieReset = false
        cookieResetLoginGeneration = null
        manualSessionExitRequired = true
        ready = false
        interruptPending("请先在网页手动退出后台会话")
        failSessionWaits(MANUAL_SESSION_EXIT_MESSAGE)
        AppLog.warn("SystemWeb", "后台会话退出未能确认，需网页手动退出")
        listener.onPageState(false, MANUAL_SESSION_EXIT_MESSAGE)
    }

    /**
     * Expires every cookie the backend set on the known admin paths, checks that they are gone,
     * and then loads the login page. Any step that cannot be completed or checked ends in
     * requireManualSessionExit.
     */
    private fun expireBackendSession() {
        if (closed) return
        val currentUrl = runCatching { Uri.parse(webView.url.orEmpty()) }.getOrNull()
        // Cookie paths are derived from the current URL, so a page outside the backend's /Admin/
        // tree cannot be used and the user must log out by hand.
        if (
            currentUrl == null ||
            !trustedOrigin(currentUrl) ||
            !currentUrl.path.orEmpty().startsWith("/Admin/", ignoreCase = true)
        ) {
            requireManualSessionExit()
            return
        }
        cancelBackendCookieReset()
        loginAfterObservedLogout = false
        ready = false
        // The generation bump makes the old page's install, dispatch and reopen callbacks stale
        // before the page is stopped.
        generation++
        installingGeneration = null
        pageLoading = false
        pageTimeout?.let(handler::removeCallbacks)
        pageTimeout = null
        webView.stopLoading()
        interruptPending("正在重新登录，先前后台查询已取消", SystemSessionState.LOGIN_REQUIRED)
        failSessionWaits("")
        listener.onPageState(false, "正在退出当前后台会话，请稍候")

        val cookieManager = CookieManager.getInstance()
        val existingCookieUrls = buildSet {
            // Paths with . or .. segments are not used, because the prefixes built from them would
            // not match the paths the browser stores cookies under.
            val currentPathHasNoDotSegments = runCatching { currentUrl.path }.getOrNull()
                ?.split('/')
                ?.none { it == "." || it == ".." } == true
            // Only plain /Admin paths made of letters, digits, underscore, dot and hyphen are
            // accepted; for example /Admin/PriceInfo/edit/id/5 is added, while a path whose
            // decoded form contains a space is not.
            val currentPathIsAdmin = Regex(
                "/Admin(?:/[A-Za-z0-9_.-]+)*/?",
                RegexOption.IGNORE_CASE,
            ).matches(currentUrl.path.orEmpty())
            addAll(BACKEND_COOKIE_URLS)
            if (
                currentUrl.path.orEmpty().length <= 200 &&
                currentPathHasNoDotSegments &&
                currentPathIsAdmin
            ) {
                add("$BACKEND_ORIGIN${currentUrl.path}")
            }
        }
        // Each URL is read separately because getCookie returns only the cookies visible on that
        // path; any require failure while reading aborts to a manual exit.
        val existingCookieNames = runCatching {
            existingCookieUrls
                .flatMap { url -> backendCookieNames(cookieManager, url) }
                .toSet()
        }.getOrElse {
            requireManualSessionExit()
            return
        }
        // Caps the work. With 128 names and many path prefixes, the expiration list below could
        // otherwise grow very large.
        if (existingCookieNames.size > 128) {
            requireManualSessionExit()
            return
        }
        // Every prefix is added with and without a trailing slash. For example,
        // /Admin/PriceInfo/add gives /, /Admin, /Admin/, /Admin/PriceInfo, /Admin/PriceInfo/,
        // /Admin/PriceInfo/add and /Admin/PriceInfo/add/.
        val cookiePaths = linkedSetOf("/")
        existingCookieUrls.forEach { url ->
            var prefix = ""
            Uri.parse(url).path.orEmpty().split('/')
                .filter(String::isNotEmpty)
                .forEach { segment ->
                    prefix += "/$segment"
                    cookiePaths += prefix
                    cookiePaths += "$prefix/"
                }
        }
        // Each cookie is expired on every path prefix, host-only and, unless __Host-, for the domain too.
        val expirations = buildList {
            existingCookieNames.forEach { name ->
                val scopedPaths = if (name.startsWith("__Host-")) setOf("/") else cookiePaths
                scopedPaths.forEach { scopedPath ->
                    val expiration = "$name=; Max-Age=0; " +
                        "Expires=Thu, 01 Jan 1970 00:00:00 GMT; " +
                        "Path=$scopedPath; Secure; HttpOnly"
                    if (name.startsWith("__Host-")) {
                        add(expiration)
                    } else {
                        add(expiration)
                        add("$expiration; Domain=backend.example")
                    }
                }
            }
        }
        // For example, 100 names over 21 paths, host-only and domain, give 4200 headers, which
        // passes the 128-name cap but exceeds this limit and falls back to a manual exit.
        if (expirations.size > 4096) {
            requireManualSessionExit()
            return
        }
        // If the setCookie callbacks have not all arrived after 8 seconds, the reset is abandoned
        // and a manual exit is required.
        val expectedGeneration = generation
        val timeout = Runnable {
            if (closed) return@Runnable
            val active = backendCookieReset ?: return@Runnable
            if (active.generation != expectedGeneration || generation != expectedGeneration) {
                return@Runnable
            }
            requireManualSessionExit()
        }
        // outstanding starts at the number of headers, and each callback counts it down in
        // completeBackendCookieReset.
        val reset = BackendCookieReset(expectedGeneration, timeout, expirations.size)
        backendCookieReset = reset
        handler.postDelayed(timeout, 8_000)
        // With no cookies found, there is nothing to wait for, so the check-and-navigate step runs
        // at once.
        if (expirations.isEmpty()) {
            finishBackendCookieReset(
                reset,
                expectedGeneration,
                timeout,
                cookieManager,
                existingCookieUrls,
                existingCookieNames,
            )
            return
        }
        // The loop stops if a page start or close replaced the reset during a setCookie call.
        expirations.forEach { header ->
            if (closed || backendCookieReset !== reset || generation != expectedGeneration) return
            // The setCookie callback is routed through onMain before it touches the reset's
            // counters.
            val callback = ValueCallback<Boolean> { accepted ->
                onMain {
                    completeBackendCookieReset(
                        reset,
                        expectedGeneration,
                        timeout,
                        cookieManager,
                        existingCookieUrls,
                        existingCookieNames,
                        accepted == true,
                    )
                }
            }
            // A synchronous throw counts as one rejected header, so outstanding still reaches zero
            // and the reset finishes as failed.
            runCatching { cookieManager.setCookie(BACKEND_ORIGIN, header, callback) }
                .onFailure {
                    completeBackendCookieReset(
                        reset,
                        expectedGeneration,
                        timeout,
                        cookieManager,
                        existingCookieUrls,
                        existingCookieNames,
                        false,
                    )
                }
        }
    }

    /**
     * Runs once every expiration has been answered. It re-reads the cookies and goes to the login
     * page only when none of the original names is left on any of the URLs.
     */
    private fun finishBackendCookieReset(
        reset: BackendCookieReset,
        expectedGeneration: Int,
        timeout: Runnable,
        cookieManager: CookieManager,
        existingCookieUrls: Set<String>,
        existingCookieNames: Set<String>,
    ) {
        if (
            closed ||
            backendCookieReset !== reset ||
            generation != expectedGeneration
        ) {
            return
        }
        handler.removeCallbacks(timeout)
        // backendCookieReset must be null before navigateLogin, because navigateLogin only reports
        // progress while a reset is active.
        backendCookieReset = null
        val loadAccepted = !reset.failed
        // flush writes the cookie store before the check; any exception while checking counts as
        // not cleared.
        val cleared = loadAccepted && runCatching {
            cookieManager.flush()
            existingCookieUrls.all { url ->
                backendCookieNames(cookieManager, url).none(existingCookieNames::contains)
            }
        }.getOrDefault(false)
        if (!cleared) {
            requireManualSessionExit()
            return
        }
        navigateLogin(requestId = null, verifySessionExit = true)
    }

    /**
     * Tallies one setCookie answer for the current reset. Callbacks from a replaced reset or an
     * older generation are ignored by the identity check. Example: with 6 headers and one
     * rejection, failed becomes true, and the sixth answer starts finishBackendCookieReset, which
     * then requires a manual exit.
     */
    private fun completeBackendCookieReset(
        reset: BackendCookieReset,
        expectedGeneration: Int,
        timeout: Runnable,
        cookieManager: CookieManager,
        existingCookieUrls: Set<String>,
        existingCookieNames: Set<String>,
        accepted: Boolean,
    ) {
        if (closed || backendCookieReset !== reset || generation != expectedGeneration) return
        reset.failed = reset.failed || !accepted
        reset.outstanding -= 1
        if (reset.outstanding == 0) {
            finishBackendCookieReset(
                reset,
                expectedGeneration,
                timeout,
                cookieManager,
                existingCookieUrls,
                existingCookieNames,
            )
        }
    }

    /**
     * Returns the cookie names visible on one backend URL and throws IllegalArgumentException for
     * an off-origin URL, a header over 65,536 characters, an item with no name before '=', or a
     * name that fails BACKEND_COOKIE_NAME. Callers treat the throw as failure.
     */
    private fun backendCookieNames(cookieManager: CookieManager, url: String): Set<String> {
        require(trustedOrigin(Uri.parse(url)))
        val header = cookieManager.getCookie(url).orEmpty()
        require(header.length <= 65_536)
        // A blank header means no cookies, so the later check passes for that URL.
        if (header.isBlank()) return emptySet()
        return header.split(';').map { item ->
            val separator = item.indexOf('=')
            require(separator > 0)
            val name = item.substring(0, separator).trim()
            require(BACKEND_COOKIE_NAME.matches(name))
            name
        }.toSet()
    }

    /**
     * Form structure diagnosis runs only in debug builds, with a 12-second timeout; release builds
     * answer at once with a failure.
     */
    fun diagnoseForm(requestId: String) = onMain {
        if (BuildConfig.DEBUG) {
            dispatch(requestId, "form-diagnose", JSONObject(), timeoutMs = 12_000)
        } else {
            listener.onFormStructure(requestId, false, "此版本未开放结构诊断", "")
        }
    }

    /**
     * With a requestId, the answer comes through onSessionChecked. Without one, only onPageState
     * reports it. Checks run in this order: manual exit, logout in progress, no id, closed or
     * invalid id, login page, then a ready home page, and otherwise the check waits for the home
     * page to load.
     */
    fun checkSession(requestId: String? = null) = onMain {
        if (manualSessionExitRequired) {
            if (requestId != null) {
                sessionChecked(requestId, SystemSessionState.UNAVAILABLE, MANUAL_SESSION_EXIT_MESSAGE)
            } else {
                listener.onPageState(false, MANUAL_SESSION_EXIT_MESSAGE)
            }
            return@onMain
        }
        // While cookies are being expired or a reopen is pending, the session is changing, so
        // correlated checks are answered UNAVAILABLE right away.
        if (backendCookieReset != null || reopenLoginTimeout != null) {
            if (requestId != null) {
                sessionChecked(requestId, SystemSessionState.UNAVAILABLE, "")
            } else {
                listener.onProgress("")
            }
            return@onMain
        }
        // An uncorrelated check gets a generated id; if the runtime is not ready, reject only
        // updates the page state.
        if (requestId == null) {
            dispatch("session-${UUID.randomUUID()}", "session", JSONObject(), timeoutMs = 15_000)
            return@onMain
        }
        if (closed || !validRequestId(requestId)) {
            sessionChecked(requestId, SystemSessionState.UNAVAILABLE, "后台已关闭或请求标识无效")
            return@onMain
        }
        if (isLogin(webView.url.orEmpty())) {
            sessionChecked(requestId, SystemSessionState.LOGIN_REQUIRED, "请先完成后台登录")
            return@onMain
        }
        if (ready && isHome(webView.url.orEmpty())) {
            dispatch(requestId, "session", JSONObject(), timeoutMs = 15_000, correlatedSession = true)
            return@onMain
        }
        // A new queued check replaces the old one, which is answered UNAVAILABLE so that no caller
        // is left waiting.
        finishQueuedSession(SystemSessionState.UNAVAILABLE, "")
        val timeout = Runnable {
            finishQueuedSession(SystemSessionState.UNAVAILABLE, "")
        }
        // The deadline is kept so installScript can give the eventual dispatch only the time left,
        // capped at 15 seconds.
        queuedSession = SessionWait(requestId, SystemClock.uptimeMillis() + 30_000, timeout)
        handler.postDelayed(timeout, 30_000)
        // The home page is reloaded unless it is already loading, so a load that is already under
        // way is not restarted.
        if (!pageLoading || !isHome(webView.url.orEmpty())) webView.loadUrl(HOME_URL)
    }

    fun loadLogin(requestId: String? = null) = onMain {
        navigateLogin(requestId)
    }

    /**
     * verifySessionExit makes onPageFinished insist that the page which finishes is the login
     * page; it is set only after a cookie reset or an observed logout.
     */
    private fun navigateLogin(
        requestId: String?,
        verifySessionExit: Boolean = false,
    ) {
        if (backendCookieReset != null) {
            listener.onProgress("正在退出当前后台会话，请稍候")
            return
        }
        cancelBackendCookieReset()
        loginAfterCookieReset = verifySessionExit
        cookieResetLoginGeneration = null
        loginAfterObservedLogout = false
        // Because && binds tighter, this reads closed || (requestId != null && !valid); a null
        // requestId on an open controller still navigates.
        if (closed || requestId != null && !validRequestId(requestId)) {
            if (requestId != null) {
                sessionChecked(requestId, SystemSessionState.UNAVAILABLE, "后台已关闭或请求标识无效")
            }
            return
        }
        // This runs inline on the main thread and, with no id, drops every session wait and every
        // correlated session check before the new continuation is set.
        cancelLoginContinuation()
        if (requestId != null) {
            val timeout = Runnable {
                val current = loginContinuation ?: return@Runnable
                // The continuation is removed before the listener is told, so a new login started
                // from the callback is not cancelled by this timeout.
                cancelLoginContinuation(current.requestId)
                listener.onSessionChecked(
                    current.requestId,
                    SystemSessionState.UNAVAILABLE,
                    "登录等待超时，请重新发起录入",
                )
            }
            loginContinuation = SessionWait(requestId, SystemClock.uptimeMillis() + 120_000, timeout)
            handler.postDelayed(timeout, 120_000)
        }
        webView.loadUrl(LOGIN_URL)
    }

    /**
     * A null requestId cancels every wait of each kind; otherwise only waits and correlated
     * session checks for that id are dropped. No listener callback is sent for what is cancelled.
     */
    fun cancelLoginContinuation(requestId: String? = null) = onMain {
        queuedSession?.takeIf { requestId == null || it.requestId == requestId }?.let {
            handler.removeCallbacks(it.timeout)
            queuedSession = null
        }
        loginContinuation?.takeIf { requestId == null || it.requestId == requestId }?.let {
            handler.removeCallbacks(it.timeout)
            loginContinuation = null
        }
        pending.values
            .filter { it.correlatedSession && (requestId == null || it.requestId == requestId) }
            .toList()
            .forEach(::remove)
    }

    /**
     * Drops the native record first, then asks the runtime to stop each matching operation by
     * token, but only when the home page, which hosts the runtime, is showing.
     */
    fun cancelApplePrepare(requestId: String) = onMain {
        val operations = pending.values.filter {
            it.kind == "apple-prepare" && it.requestId == requestId
        }
        operations.forEach(::remove)
        if (!closed && isHome(webView.url.orEmpty())) {
            operations.forEach { operation ->
                webView.evaluateJavascript(
                    "window.__TeldavoSystemRuntime && " +
                        "window.__TeldavoSystemRuntime.cancelPrepare(" +
                        "${JSONObject.quote(operation.token)});",
                    null,
                )
            }
        }
    }

    /**
     * Lookups get 18 seconds; their result or timeout comes back through onLookup.
     */
    fun searchVarieties(requestId: String, category: Int, query: String) = onMain {
        val arguments = JSONObject().put("category", category).put("query", query)
        dispatch(requestId, "variety", arguments, timeoutMs = 18_000)
    }

    fun searchPartners(requestId: String, query: String) = onMain {
        val arguments = JSONObject().put("query", query)
        dispatch(requestId, "partner", arguments, timeoutMs = 18_000)
    }

    /**
     * The payload is copied through a JSON string round-trip, so later changes to the caller's
     * object do not reach the command. Its reply arrives as a lookup event.
     */
    fun ensureSourcePartner(requestId: String, payload: JSONObject) = onMain {
        val arguments = JSONObject().put("payload", JSONObject(payload.toString()))
        dispatch(requestId, "source-partner", arguments, timeoutMs = 40_000)
    }

    /**
     * Like cancelApplePrepare, but the runtime is told per operation inside the same loop.
     */
    fun cancelSourcePartner(requestId: String? = null) = onMain {
        pending.values
            .filter { it.kind == "source-partner" && (requestId == null || it.requestId == requestId) }
            .toList()
            .forEach { operation ->
                remove(operation)
                if (!closed && isHome(webView.url.orEmpty())) {
                    webView.evaluateJavascript(
                        "window.__TeldavoSystemRuntime && " +
                            "window.__TeldavoSystemRuntime.cancelSourcePartner(" +
                            "${JSONObject.quote(operation.token)});",
                        null,
                    )
                }
            }
    }

    /**
     * The snapshot is taken on the caller's thread before the hop to main, so later changes to the
     * caller's payload cannot alter what is sent; invalid JSON throws right here.
     */
    fun submit(requestId: String, payload: JSONObject) {
        val snapshot = JSONObject(payload.toString())
        onMain {
            val arguments = JSONObject().put("payload", snapshot)
            dispatch(requestId, "submit", arguments, timeoutMs = 50_000)
        }
    }

    /**
     * Never starts a preparation: after the validation parse it always reports a failure with
     * evidence saying no save request was invoked.
     */
    fun prepareAppleTest(requestId: String, payload: JSONObject) {
        // Parsing still validates the payload even though the feature is disabled.
        JSONObject(payload.toString())
        onMain {
            listener.onPrepared(
                requestId,
                false,
                "当前版本未开放苹果测试预填",
                "{\"phase\":\"native-preflight\",\"saveRequestInvoked\":false}",
            )
        }
    }

    /**
     * Can be called more than once. closed is set first so that every callback still queued
     * returns early; the runtime is closed only if the home page is showing, and then the
     * interface is removed and loading stopped.
     */
    fun close() = onMain {
        if (closed) return@onMain
        AppLog.info("SystemWeb", "后台适配正在关闭 pending=${pending.size}")
        closed = true
        cancelBackendCookieReset()
        loginAfterCookieReset = false
        cookieResetLoginGeneration = null
        ready = false
        pageLoading = false
        interruptPending("后台已关闭，尚未完成的保存需要核验")
        failSessionWaits("后台已关闭，登录检查已取消")
        pageTimeout?.let(handler::removeCallbacks)
        pageTimeout = null
        if (isHome(webView.url.orEmpty())) {
            webView.evaluateJavascript(
                "window.__TeldavoSystemRuntime&&window.__TeldavoSystemRuntime.close();",
                null,
            )
        }
        webView.removeJavascriptInterface(bridgeName)
        webView.stopLoading()
    }

    /**
     * Called from the WebViewClient on the main thread, so the onMain block that shows the notice
     * runs inline.
     */
    private fun rejectNavigation(uri: Uri): Boolean {
        val reject =
            !trustedOrigin(uri) || !uri.path.orEmpty().startsWith("/Admin/", ignoreCase = true)
        if (reject && !closed) onMain {
            AppLog.warn("SystemWeb", "已阻止后台范围以外的导航")
            listener.onPageState(false, "已阻止后台以外的导航")
        }
        return reject
    }

    /**
     * Injects the runtime once for each generation. The script itself refuses frames other than
     * the top one and any page other than the exact home path, reuses the bridge found under
     * bridgeName, and closes any earlier runtime before creating a new one.
     */
    private fun installScript() {
        val current = generation
        if (ready || installingGeneration == current) return
        installingGeneration = current
        val install = """
            (function() {
                if (window.top !== window || location.origin !== 'https://backend.example' || location.pathname.toLowerCase().replace(/\/$/, '') !== '/admin/index/index') return 'untrusted';
                var nativeBridge = window[${JSONObject.quote(bridgeName)}];
                if (!nativeBridge) return 'missing';
                if (window.__TeldavoSystemRuntime) window.__TeldavoSystemRuntime.close();
                $sourceTagScript
                window.TeldavoSourceTag = TeldavoSourceTag;
                $script
                window.__TeldavoSystemRuntime = TeldavoSystemIntegration.createRuntime({
                    window: window,
                    config: {
                        allowAppleTest: ${BuildConfig.APPLE_SYSTEM_TEST},
                        allowFormDiagnostics: ${BuildConfig.DEBUG}
                    },
                    emit: function(message) {
                        nativeBridge.postMessage(JSON.stringify(message));
                    }
                });
                return 'ready';
            })();
        """.trimIndent()
        // The callback is stale if the page changed generation or left the home page during
        // evaluation; installingGeneration is then left for the next page start to replace.
        webView.evaluateJavascript(install) { result ->
            if (closed || current != generation || !isHome(webView.url.orEmpty())) return@evaluateJavascript
            installingGeneration = null
            // The callback gets the JSON encoding of the returned value, so a successful install
            // arrives as the quoted string "ready".
            ready = result == "\"ready\""
            if (ready) {
                AppLog.info("SystemWeb", "后台适配脚本已准备就绪")
                val queued = queuedSession
                queuedSession = null
                if (queued != null) {
                    handler.removeCallbacks(queued.timeout)
                    // Example: a check queued at time t has its deadline at t+30000. Ready at
                    // t+22000 leaves 8000 ms; ready at t+5000 leaves 25000, capped to 15000 ms.
                    val remaining = minOf(queued.deadline - SystemClock.uptimeMillis(), 15_000)
                    if (remaining <= 0) {
                        sessionChecked(queued.requestId, SystemSessionState.UNAVAILABLE, "")
                    } else {
                        dispatch(
                            queued.requestId,
                            "session",
                            JSONObject(),
                            timeoutMs = remaining,
                            correlatedSession = true,
                        )
                    }
                }
                // A login continuation gets its own session check unless it is the same id as the
                // queued check or already has a correlated check pending.
                val continuation = loginContinuation
                continuation?.takeIf {
                    it.requestId != queued?.requestId &&
                        pending.values.none { operation ->
                            operation.correlatedSession && operation.requestId == it.requestId
                        }
                }?.let {
                    dispatch(
                        it.requestId,
                        "session",
                        JSONObject(),
                        timeoutMs = 15_000,
                        correlatedSession = true,
                    )
                }
                // With no waiter, an uncorrelated check still runs, so the page state shows
                // whether the user is logged in.
                if (queued == null && continuation == null) {
                    checkSession()
                }
            } else {
                // Maps the raw result to a fixed label so the log never holds page-supplied text.
                val reason = when (result) {
                    "\"untrusted\"" -> "untrusted-context"
                    "null" -> "null-result"
                    null -> "null-result"
                    "\"missing\"" -> "missing-bridge"
                    else -> "unexpected-result"
                }
                AppLog.error("SystemWeb", "后台适配脚本未能准备就绪 result=$reason")
                failSessionWaits("后台适配脚本未准备好，请重新打开首页")
                listener.onPageState(false, "后台适配脚本未准备好，请重新打开首页")
            }
        }
    }

    /**
     * Sends one command to the runtime and arms its timeout. Refusals go through reject, in this
     * order: runtime not ready, invalid id, the same id already pending, or a second submit or
     * apple-prepare while one is pending.
     */
    private fun dispatch(
        requestId: String,
        kind: String,
        arguments: JSONObject,
        timeoutMs: Long,
        correlatedSession: Boolean = false,
    ) {
        if (closed || !ready || !isHome(webView.url.orEmpty())) {
            reject(requestId, kind, "请先打开完整后台首页并确认登录", correlatedSession)
            return
        }
        if (!validRequestId(requestId)) {
            reject(requestId, kind, "请求标识无效", correlatedSession)
            return
        }
        if (pending.values.any { it.requestId == requestId }) {
            reject(requestId, kind, "上一项操作仍在进行", correlatedSession)
            return
        }
        if (
            (kind == "submit" || kind == "apple-prepare") &&
            pending.values.any { it.kind == "submit" || it.kind == "apple-prepare" }
        ) {
            reject(requestId, kind, "上一项操作仍在进行", correlatedSession)
            return
        }
        // The token is the pending key, and the runtime echoes it back; Bridge.postMessage uses it
        // with requestId and kind to match replies.
        val token = UUID.randomUUID().toString()
        // Runs only if the operation is still pending. A submit or apple-prepare timeout closes
        // the runtime and interrupts all other work, and a submit is reported UNKNOWN because the
        // save may already have happened.
        val timeout = Runnable {
            val operation = pending.remove(token) ?: return@Runnable
            AppLog.warn("SystemWeb", "后台请求超时 operation=${diagnosticKind(operation.kind)}")
            when (operation.kind) {
                "submit" -> {
                    ready = false
                    webView.evaluateJavascript(
                        "window.__TeldavoSystemRuntime&&window.__TeldavoSystemRuntime.close();",
                        null,
                    )
                    interruptPending("后台操作超时，适配已暂停，请重新打开首页")
                    listener.onPageState(false, "后台操作超时，适配已暂停，请重新打开首页")
                    listener.onSubmit(
                        operation.requestId,
                        "UNKNOWN",
                        "保存操作未在限定时间内返回，必须先核验，不能自动重试",
                        "{\"phase\":\"native-timeout\"}",
                    )
                }
                "apple-prepare" -> {
                    ready = false
                    webView.evaluateJavascript(
                        "window.__TeldavoSystemRuntime&&window.__TeldavoSystemRuntime.close();",
                        null,
                    )
                    interruptPending("测试预填超时，适配已暂停，请重新打开首页")
                    listener.onPageState(false, "测试预填超时，请重新打开后台首页")
                    listener.onPrepared(
                        operation.requestId,
                        false,
                        "",
                        "{\"phase\":\"native-timeout\",\"saveRequestInvoked\":false}",
                    )
                }
                "form-diagnose" -> {
                    cancelFormDiagnosis(operation)
                    listener.onFormStructure(
                        operation.requestId,
                        false,
                        "表单结构诊断超时",
                        "",
                    )
                }
                "session" -> completeSession(
                    operation,
                    SystemSessionState.UNAVAILABLE,
                    "登录状态检查超时",
                )
                else -> listener.onLookup(
                    operation.requestId,
                    operation.kind,
                    emptyList(),
                    "系统字典查询超时",
                )
            }
        }
        val operation = Pending(
            requestId,
            kind,
            token,
            timeout,
            correlatedSession = correlatedSession,
        )
        pending[token] = operation
        AppLog.info("SystemWeb", "开始后台请求 operation=${diagnosticKind(kind)}, timeoutMs=$timeoutMs")
        handler.postDelayed(timeout, timeoutMs)
        // put changes the caller's arguments object, adding requestId, kind and token next to the
        // command's own fields.
        val payload = arguments
            .put("requestId", requestId)
            .put("kind", kind)
            .put("token", token)
        // The JSON payload is embedded as a JavaScript object literal; the wrapper returns
        // 'missing' or 'rejected' when the runtime is absent or refuses the command.
        val command =
            "(function(){" +
                "if(!window.__TeldavoSystemRuntime)return 'missing';" +
                "return window.__TeldavoSystemRuntime.execute($payload) ? 'started' : 'rejected';" +
            "})();"
        // Marked before evaluation, because once the script may run, an interruption must report a
        // submit as UNKNOWN rather than NOT_SENT.
        operation.dispatched = true
        // Only acts if this exact operation is still pending; a refused command is removed and
        // reported through reject, so a submit shows as NOT_SENT.
        webView.evaluateJavascript(command) { result ->
            if (closed || pending[token] !== operation) return@evaluateJavascript
            if (result == "\"missing\"" || result == "\"rejected\"") {
                remove(operation)
                reject(requestId, kind, "后台适配未执行，请重新打开首页", correlatedSession)
            }
        }
    }

    /**
     * Reports an operation that was never started, through the callback for its kind. A session
     * refusal always updates the page state, and also answers the caller when correlated, with
     * LOGIN_REQUIRED if the WebView is on the login page.
     */
    private fun reject(
        requestId: String,
        kind: String,
        message: String,
        correlatedSession: Boolean = false,
    ) {
        AppLog.warn("SystemWeb", "后台请求未发送 operation=${diagnosticKind(kind)}")
        when (kind) {
            "submit" -> listener.onSubmit(
                requestId,
                "NOT_SENT",
                message,
                "{\"phase\":\"native-preflight\"}",
            )
            "apple-prepare" -> listener.onPrepared(
                requestId,
                false,
                message,
                "{\"phase\":\"native-preflight\",\"saveRequestInvoked\":false}",
            )
            "form-diagnose" -> listener.onFormStructure(requestId, false, message, "")
            "session" -> {
                listener.onPageState(false, message)
                if (correlatedSession) {
                    val state = if (isLogin(webView.url.orEmpty())) {
                        SystemSessionState.LOGIN_REQUIRED
                    } else {
                        SystemSessionState.UNAVAILABLE
                    }
                    sessionChecked(requestId, state, message)
                }
            }
            else -> listener.onLookup(requestId, kind, emptyList(), message)
        }
    }

    /**
     * Keeps log values to a fixed set of kinds; source-partner and any unknown kind are logged as
     * other.
     */
    private fun diagnosticKind(kind: String): String =
        when (kind) {
            "submit", "apple-prepare", "session", "variety", "partner", "form-diagnose" -> kind
            else -> "other"
        }

    /**
     * Removing cancels the timeout; a form diagnosis is also cancelled in the runtime, which only
     * happens while the home page is showing.
     */
    private fun remove(operation: Pending) {
        pending.remove(operation.token)
        handler.removeCallbacks(operation.timeout)
        if (operation.kind == "form-diagnose") {
            cancelFormDiagnosis(operation)
        }
    }

    private fun cancelFormDiagnosis(operation: Pending) {
        if (closed || !isHome(webView.url.orEmpty())) return
        webView.evaluateJavascript(
            "window.__TeldavoSystemRuntime&&window.__TeldavoSystemRuntime" +
                ".cancelFormDiagnosis(${JSONObject.quote(operation.token)});",
            null,
        )
    }

    /**
     * All entries are removed before any listener call, so callbacks that start new work do not
     * see or cancel the old entries. Uncorrelated session checks end without notice.
     */
    private fun interruptPending(
        message: String,
        sessionState: SystemSessionState = SystemSessionState.UNAVAILABLE,
    ) {
        val operations = pending.values.toList()
        if (operations.isNotEmpty()) {
            AppLog.warn("SystemWeb", "页面变化中断后台请求 count=${operations.size}")
        }
        operations.forEach(::remove)
        operations.forEach { operation ->
            when (operation.kind) {
                "submit" -> listener.onSubmit(
                    operation.requestId,
                    if (operation.dispatched) "UNKNOWN" else "NOT_SENT",
                    message,
                    "{\"phase\":\"page-interrupted\"}",
                )
                "apple-prepare" -> listener.onPrepared(
                    operation.requestId,
                    false,
                    message,
                    "{\"phase\":\"page-interrupted\",\"saveRequestInvoked\":false}",
                )
                "form-diagnose" -> listener.onFormStructure(
                    operation.requestId,
                    false,
                    message,
                    "",
                )
                "session" -> if (operation.correlatedSession) {
                    sessionChecked(
                        operation.requestId,
                        sessionState,
                        if (sessionState == SystemSessionState.LOGIN_REQUIRED) {
                            "后台已跳转到登录页，请完成登录"
                        } else {
                            message
                        },
                    )
                }
                else -> listener.onLookup(
                    operation.requestId,
                    operation.kind,
                    emptyList(),
                    message,
                )
            }
        }
    }

    /**
     * Example: "" or "  " fail, as does any id longer than 200 characters.
     */
    private fun validRequestId(requestId: String): Boolean =
        requestId.isNotBlank() && requestId.length <= 200

    /**
     * Every session answer updates the page state; only correlated checks also reach
     * onSessionChecked.
     */
    private fun completeSession(
        operation: Pending,
        state: SystemSessionState,
        message: String,
    ) {
        AppLog.info("SystemWeb", "登录检查已返回 result=${state.name}")
        listener.onPageState(state == SystemSessionState.AUTHENTICATED, message)
        if (operation.correlatedSession) {
            sessionChecked(operation.requestId, state, message)
        }
    }

    /**
     * A LOGIN_REQUIRED answer leaves the matching login continuation in place so it keeps waiting
     * for the login; any other state ends it and cancels its timeout.
     */
    private fun sessionChecked(
        requestId: String,
        state: SystemSessionState,
        message: String,
    ) {
        val continuation = loginContinuation
        if (
            continuation?.requestId == requestId &&
            state != SystemSessionState.LOGIN_REQUIRED
        ) {
            handler.removeCallbacks(continuation.timeout)
            loginContinuation = null
        }
        listener.onSessionChecked(requestId, state, message)
    }

    /**
     * Clears the queued check before notifying the listener, so a new checkSession from the
     * callback is not wiped out.
     */
    private fun finishQueuedSession(state: SystemSessionState, message: String) {
        val queued = queuedSession ?: return
        queuedSession = null
        handler.removeCallbacks(queued.timeout)
        sessionChecked(queued.requestId, state, message)
    }

    /**
     * Both waits end as UNAVAILABLE, which also clears the login continuation through
     * sessionChecked.
     */
    private fun failSessionWaits(message: String) {
        finishQueuedSession(SystemSessionState.UNAVAILABLE, message)
        loginContinuation?.let {
            sessionChecked(it.requestId, SystemSessionState.UNAVAILABLE, message)
        }
    }

    /**
     * Passes only values from this fixed list, and anything else becomes "unrecognized", so the
     * stored diagnostics hold no free text from the page.
     */
    private fun formReason(value: String): String =
        if (
            value in setOf(
                "not-inspected",
                "no-eligible-form",
                "hidden-or-detached",
                "missing-field",
                "duplicate-field",
                "duplicate-or-mismatched-display-field",
                "field-identity-mismatch",
                "select-control-mismatch",
                "form-method-mismatch",
                "form-action-mismatch",
                "ajax-binding-unreadable",
                "ajax-binding-unverified",
                "ajax-binding-missing",
                "ajax-target-ambiguous",
                "ajax-options-unverified",
                "ajax-method-unverified",
                "ajax-method-mismatch",
                "ajax-target-unverified",
                "ajax-target-mismatch",
                "ajax-serialization-unverified",
                "verified",
                "multiple-eligible-forms",
                "ready",
            )
        ) {
            value
        } else {
            "unrecognized"
        }

    /**
     * Debug builds only. It rebuilds the evidence from allow-listed fields, with clamped counts
     * and at most 12 entries per list, logs a one-line summary, writes the JSON to the cache
     * directory when it is at most 32,768 bytes, and returns it. It returns an empty string on any
     * parse failure or oversize result.
     */
    private fun recordFormStructure(
        requestId: String,
        ok: Boolean,
        evidence: String,
    ): String {
        if (!BuildConfig.DEBUG) return ""
        return runCatching {
            val envelope = JSONObject(evidence)
            val diagnostics = envelope.optJSONObject("formDiagnostics") ?: return ""
            // Missing or non-numeric values count as 0, and values are clamped: -3 becomes 0 and
            // 250000 becomes 100000.
            fun count(source: JSONObject, key: String): Int =
                source.optInt(key, 0).coerceIn(0, 100_000)

            val sanitized = JSONObject()
                .put("reason", formReason(diagnostics.optString("reason")))
                .put("seen", count(diagnostics, "seen"))
                .put("visible", count(diagnostics, "visible"))
                .put("eligible", count(diagnostics, "eligible"))
            val candidates = JSONArray()
            val sourceCandidates = diagnostics.optJSONArray("candidates") ?: JSONArray()
            // Only the first 12 candidates are copied; candidatesTruncated below records whether
            // more existed.
            for (index in 0 until minOf(sourceCandidates.length(), 12)) {
                val item = sourceCandidates.optJSONObject(index) ?: continue
                val actionPath = item.optString("actionPath")
                val sanitizedItem = JSONObject()
                    .put("index", count(item, "index"))
                    .put("visible", item.optBoolean("visible"))
                    .put("fieldsComplete", item.optBoolean("fieldsComplete"))
                    .put(
                        "method",
                        if (item.optString("method") == "post") "post" else "unrecognized",
                    )
                    .put(
                        "actionPath",
                        when {
                            actionPath.isEmpty() -> ""
                            actionPath.equals(
                                "/Admin/PriceInfo/add",
                                ignoreCase = true,
                            ) -> "/Admin/PriceInfo/add"
                            actionPath.equals("/Admin/Index/index", ignoreCase = true) ->
                                "/Admin/Index/index"
                            else -> "unrecognized"
                        },
                    )
                    .put(
                        "actionKind",
                        when (item.optString("actionKind")) {
                            "explicit-add", "placeholder", "unverified" ->
                                item.optString("actionKind")
                            else -> "unrecognized"
                        },
                    )
                    .put("bindingProof", formReason(item.optString("bindingProof")))
                // Only these named binding counts are copied, so unknown keys in the page's object
                // are dropped.
                val binding = item.optJSONObject("bindingSources")
                if (binding != null) {
                    val sanitizedBinding = JSONObject()
                    listOf(
                        "formSubmit",
                        "inlineSubmit",
                        "validatorSubmitHandler",
                        "bootstrapValidatorSubmitHandler",
                        "delegatedSubmit",
                        "ancestorDirectSubmit",
                        "buttonInlineClick",
                        "buttonClick",
                        "delegatedClick",
                        "ancestorDirectClick",
                    ).forEach { source ->
                        sanitizedBinding.put(source, count(binding, source))
                    }
                    sanitizedBinding
                        .put("unreadableSources", count(binding, "unreadableSources"))
                        .put(
                            "inlineSubmitAttribute",
                            binding.optBoolean("inlineSubmitAttribute"),
                        )
                    sanitizedItem.put("bindingSources", sanitizedBinding)
                }
                val summaries = item.optJSONArray("bindingSummaries")
                if (summaries != null) {
                    val sanitizedSummaries = JSONArray()
                    for (summaryIndex in 0 until minOf(summaries.length(), 12)) {
                        val summary = summaries.optJSONObject(summaryIndex) ?: continue
                        val source = summary.optString("source")
                        // Summaries from unknown sources are skipped entirely rather than
                        // relabelled.
                        if (
                            source !in setOf(
                                "formSubmit",
                                "inlineSubmit",
                                "validatorSubmitHandler",
                                "bootstrapValidatorSubmitHandler",
                                "delegatedSubmit",
                                "ancestorDirectSubmit",
                                "buttonInlineClick",
                                "buttonClick",
                                "delegatedClick",
                                "ancestorDirectClick",
                            )
                        ) {
                            continue
                        }
                        // "diagnostic-only" is accepted here in addition to the formReason list.
                        val reason = if (summary.optString("reason") == "diagnostic-only") {
                            "diagnostic-only"
                        } else {
                            formReason(summary.optString("reason"))
                        }
                        sanitizedSummaries.put(
                            JSONObject()
                                .put("source", source)
                                .put("reason", reason)
                                .put("directAppAjax", summary.optBoolean("directAppAjax"))
                                .put("globalAppAjax", summary.optBoolean("globalAppAjax"))
                                .put("standardAjax", summary.optBoolean("standardAjax"))
                                .put("fixedAdd", summary.optBoolean("fixedAdd"))
                                .put("serialize", summary.optBoolean("serialize"))
                                .put("verified", summary.optBoolean("verified"))
                                .put("fatal", summary.optBoolean("fatal")),
                        )
                    }
                    sanitizedItem.put("bindingSummaries", sanitizedSummaries)
                }
                val match = item.optString("match")
                if (match in setOf("explicit-add-action", "bound-ajax-submit")) {
                    sanitizedItem.put("match", match)
                }
                candidates.put(sanitizedItem)
            }
            val rejected = JSONArray()
            val sourceRejected = diagnostics.optJSONArray("rejected") ?: JSONArray()
            // A rejected entry keeps its field only when it is one of these selectors or names.
            val diagnosticFields = setOf(
                "[name=\"type\"]",
                "[name=\"price_type\"]",
                "[name=\"product_type\"]",
                "[name=\"partner_id\"]",
                "[name=\"pricedate\"]",
                "[name=\"high_price\"]",
                "[name=\"low_price\"]",
                "[name=\"s_price\"]",
                "#pname",
                "#name",
                "pname",
                "name",
            )
            // As with candidates, at most 12 rejected entries are kept, and rejectedTruncated
            // below records whether more existed.
            for (index in 0 until minOf(sourceRejected.length(), 12)) {
                val item = sourceRejected.optJSONObject(index) ?: continue
                rejected.put(
                    JSONObject()
                        .put("index", count(item, "index"))
                        .put("reason", formReason(item.optString("reason")))
                        .put("fatal", item.optBoolean("fatal"))
                        .apply {
                            val field = item.optString("field")
                            if (field in diagnosticFields) put("field", field)
                        },
                )
            }
            sanitized.put("candidates", candidates)
            sanitized.put("rejected", rejected)
            sanitized.put("candidatesTruncated", sourceCandidates.length() > 12)
            sanitized.put("rejectedTruncated", sourceRejected.length() > 12)
            // The diagnosis block keeps only booleans and clamped timing or count values.
            diagnostics.optJSONObject("diagnosis")?.let { source ->
                sanitized.put(
                    "diagnosis",
                    JSONObject()
                        .put("openAddRequested", source.optBoolean("openAddRequested"))
                        .put("menuAvailable", source.optBoolean("menuAvailable"))
                        .put("menuClicked", source.optBoolean("menuClicked"))
                        .put("sampledMs", count(source, "sampledMs"))
                        .put("samplingLimitMs", count(source, "samplingLimitMs"))
                        .put("blockedSaveAttempts", count(source, "blockedSaveAttempts"))
                        .put("eventStoreAvailable", source.optBoolean("eventStoreAvailable"))
                        .put("logoutEntryAvailable", source.optBoolean("logoutEntryAvailable")),
                )
                val version = source.optString("jqueryVersion")
                if (version.length <= 24 && version.matches(Regex(""))) {
                    sanitized.getJSONObject("diagnosis").put("jqueryVersion", version)
                }
            }
            // Phases outside this list are stored as "unrecognized".
            val phase = envelope.optString("phase")
            val structure = JSONObject()
                .put("diagnosticType", "system-form-prepare-structure")
                .put("versionName", BuildConfig.VERSION_NAME)
                .put("recordedAtEpochMs", System.currentTimeMillis())
                .put("requestId", requestId)
                .put("", ok)
                .put(
                    "phase",
                    when (phase) {
                        "apple-form-prepared",
                        "apple-form-preflight",
                        "busy",
                        "form-diagnose",
                        "preflight",
                        -> phase
                        else -> "unrecognized"
                    },
                )
                .put("formDiagnostics", sanitized)
            // Joins at most the first three rejections, such as "missing-field field=#pname;
            // duplicate-field", or "none" when there are none.
            val rejectedSummary = (0 until minOf(rejected.length(), 3)).joinToString("; ") { index ->
                val item = rejected.getJSONObject(index)
                val field = item.optString("field")
                item.getString("reason") +
                    if (field.isEmpty()) "" else " field=$field"
            }.ifEmpty { "none" }
            val summary = buildString {
                append("")
                append(ok)
                append(" phase=")
                append(structure.getString("phase"))
                append(" reason=")
                append(sanitized.getString("reason"))
                append(" seen=")
                append(sanitized.getInt("seen"))
                append(" visible=")
                append(sanitized.getInt("visible"))
                append(" eligible=")
                append(sanitized.getInt("eligible"))
                append(" rejected=")
                append(rejectedSummary)
            }
            if (ok) {
                AppLog.info("SystemWeb", summary)
            } else {
                AppLog.warn("SystemWeb", summary)
            }
            val serialized = structure.toString()
            // The cache file is overwritten on each run; an oversized result is neither written
            // nor returned.
            if (serialized.toByteArray(Charsets.UTF_8).size <= 32_768) {
                File(webView.context.cacheDir, "system-form-prepare-structure.json")
                    .writeBytes(serialized.toByteArray(Charsets.UTF_8))
            }
            if (serialized.toByteArray(Charsets.UTF_8).size <= 32_768) serialized else ""
        }.getOrDefault("")
    }

    /**
     * On the main thread the action runs inline, so state changes are visible as soon as the call
     * returns; from other threads it is posted and runs later.
     */
    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }

    /**
     * A port of -1 means the URL gave no port; URLs that carry user info are refused.
     */
    private fun trustedOrigin(uri: Uri): Boolean =
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("backend.example", ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.userInfo.isNullOrEmpty()

    /**
     * The trailing slash is trimmed, case is ignored, and any query is not checked, so
     * /admin/index/index/?x=1 on the backend origin counts as home.
     */
    private fun isHome(url: String): Boolean {
        val uri = Uri.parse(url)
        return trustedOrigin(uri) &&
            uri.path.orEmpty().trimEnd('/').equals("/Admin/Index/index", ignoreCase = true)
    }

    private fun isLogin(url: String): Boolean {
        val uri = Uri.parse(url)
        return trustedOrigin(uri) &&
            uri.path.orEmpty().trimEnd('/').equals("/Admin/Public/login", ignoreCase = true)
    }

    /**
     * One in-flight command. dispatched tells interruptPending whether the runtime may have
     * started it, and correlatedSession whether a caller waits on onSessionChecked.
     */
    private data class Pending(
        val requestId: String,
        val kind: String,
        val token: String,
        val timeout: Runnable,
        val correlatedSession: Boolean = false,
        var dispatched: Boolean = false,
    )

    /**
     * deadline is in SystemClock.uptimeMillis units, the same clock installScript uses to compute
     * the time left.
     */
    private data class SessionWait(
        val requestId: String,
        val deadline: Long,
        val timeout: Runnable,
    )

    /**
     * outstanding counts setCookie answers still to come; failed stays true once any answer
     * rejects its header.
     */
    private data class BackendCookieReset(
        val generation: Int,
        val timeout: Runnable,
        var outstanding: Int,
        var failed: Boolean = false,
    )

    /**
     * Its method is called on a WebView background thread, so only the size check and the parse
     * happen there; all state access is posted to the main thread.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(raw: String) {
            // Messages over 1,200,000 characters are dropped before parsing, which limits the work
            // done on the bridge thread.
            if (raw.length > 1_200_000) {
                AppLog.warn("SystemWeb", "忽略过大的后台响应")
                return
            }
            val message = runCatching { JSONObject(raw) }.getOrNull() ?: run {
                AppLog.warn("SystemWeb", "忽略格式无效的后台响应")
                return
            }
            onMain {
                // Replies count only while the home page is showing and the token, requestId and
                // kind all match a pending operation; anything else is ignored, and its operation
                // later times out.
                if (closed || !isHome(webView.url.orEmpty())) return@onMain
                val operation = pending[message.optString("token")] ?: return@onMain
                if (
                    operation.requestId != message.optString("requestId") ||
                    operation.kind != message.optString("kind")
                ) {
                    return@onMain
                }
                when (message.optString("event")) {
                    "prepared", "sending" -> {
                        if (operation.kind != "submit") {
                            if (
                                operation.kind == "apple-prepare" &&
                                message.optString("event") == "prepared" &&
                                message.opt("") is Boolean
                            ) {
                                remove(operation)
                                if (message.optBoolean("")) {
                                    AppLog.info("SystemWeb", "后台测试预填已返回成功")
                                } else {
                                    AppLog.warn("SystemWeb", "后台测试预填已返回未完成")
                                }
                                recordFormStructure(
                                    operation.requestId,
                                    message.optBoolean(""),
                                    message.optString("evidence"),
                                )
                                if (message.optBoolean("loginRequired")) {
                                    listener.onPageState(false, "")
                                }
                                listener.onPrepared(
                                    operation.requestId,
                                    message.optBoolean(""),
                                    message.optString("message").take(500),
                                    message.optString("evidence").take(4000),
                                )
                            }
                            return@onMain
                        }
                        listener.onProgress(message.optString("message").take(300))
                    }
                    "lookup" -> {
                        // Lookup events complete variety, partner and source-partner operations;
                        // for other kinds the event is ignored.
                        if (operation.kind == "variety" || operation.kind == "partner" || operation.kind == "source-partner") {
                            // One invalid option fails the whole list. The failure's message then
                            // takes the place of the runtime's error and the options list is
                            // empty.
                            val lookup = runCatching {
                                val array = message.getJSONArray("options")
                                require(array.length() <= 5_000) { "字典候选过多，请缩小查询词" }
                                (0 until array.length()).map { index ->
                                    val item = array.getJSONObject(index)
                                    val id = item.getString("")
                                    val name = item.getString("name")
                                    val detail = item.optString("detail")
                                    // Ids must be non-blank and at most 100 characters, names
                                    // non-blank and at most 200, and details at most 1000.
                                    require(id.isNotBlank() && id.length <= 100)
                                    require(name.isNotBlank() && name.length <= 200)
                                    require(detail.length <= 1000)
                                    SystemOption(id, name, detail)
                                }
                            }.onFailure { AppLog.warn("SystemWeb", "", it) }
                            remove(operation)
                            if (message.optBoolean("loginRequired")) {
                                listener.onPageState(false, "")
                            }
                            // A JSON null or a blank string both mean no error, and a non-blank
                            // error is cut to 300 characters.
                            val error = if (message.isNull("error")) {
                                null
                            } else {
                                message.optString("error").take(300).takeIf(String::isNotBlank)
                            }
                            listener.onLookup(
                                operation.requestId,
                                operation.kind,
                                lookup.getOrDefault(emptyList()),
                                lookup.exceptionOrNull()?.message ?: error,
                            )
                        }
                    }
                    "submit" -> {
                        // An outcome outside this set is ignored and leaves the submit pending, so
                        // its timeout later reports UNKNOWN.
                        if (operation.kind == "submit") {
                            val outcome = message.optString("outcome")
                            if (
                                outcome !in setOf(
                                    "SUCCESS",
                                    "FAILED",
                                    "UNKNOWN",
                                    "LOGIN_REQUIRED",
                                    "NOT_SENT",
                                )
                            ) {
                                return@onMain
                            }
                            if (outcome == "SUCCESS") {
                                AppLog.info("SystemWeb", "后台保存请求返回 result=$outcome")
                            } else {
                                AppLog.warn("SystemWeb", "后台保存请求返回 result=$outcome")
                            }
                            // Removed before the listener call, so a follow-up submit from
                            // onSubmit is not refused as still running.
                            remove(operation)
                            recordFormStructure(
                                operation.requestId,
                                outcome == "SUCCESS",
                                message.optString("evidence"),
                            )
                            if (outcome == "LOGIN_REQUIRED" || message.optBoolean("loginRequired")) {
                                listener.onPageState(false, "")
                            }
                            listener.onSubmit(
                                operation.requestId,
                                outcome,
                                message.optString("message").take(500),
                                message.optString("evidence").take(4000),
                            )
                        }
                    }
                    "form-structure" -> {
                        // Only the sanitized copy from recordFormStructure reaches the listener;
                        // in release builds this event is ignored and the operation is left to its
                        // timeout.
                        if (BuildConfig.DEBUG && operation.kind == "form-diagnose") {
                            remove(operation)
                            val structureOk = message.optBoolean("")
                            val structureEvidence = recordFormStructure(
                                operation.requestId,
                                structureOk,
                                message.optString("evidence"),
                            )
                            listener.onFormStructure(
                                operation.requestId,
                                structureOk,
                                message.optString("message").take(300),
                                structureEvidence,
                            )
                        }
                    }
                    "session" -> {
                        if (operation.kind == "session") {
                            remove(operation)
                            // loggedIn takes priority over loginRequired; a message with neither
                            // is treated as UNAVAILABLE.
                            val state = when {
                                message.optBoolean("loggedIn", false) ->
                                    SystemSessionState.AUTHENTICATED
                                message.optBoolean("loginRequired", false) ->
                                    SystemSessionState.LOGIN_REQUIRED
                                else -> SystemSessionState.UNAVAILABLE
                            }
                            completeSession(operation, state, message.optString("message").take(300))
                        }
                    }
                }
            }
        }
    }
}
