package com.teldavo.lychee.integration

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.teldavo.lychee.BuildConfig
import com.teldavo.lychee.diagnostic.AppLog
import com.teldavo.lychee.ui.CollectorColors
import com.teldavo.lychee.ui.UsageTourOverlay
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Previews one collection batch, imports it into the back office through [SystemWebController]
 * and, from the 系统 tab, browses the back office itself.
 */
@OptIn(ExperimentalFoundationApi::class)
class SystemImportActivity : ComponentActivity(), SystemWebController.Listener {
    /** A dictionary lookup's answer: the candidates, or the error that replaced them. */
    data class LookupResult(val options: List<PrefillOption>, val error: String?)

    companion object {
        const val EXTRA_BATCH_ID = "batchId"
        const val EXTRA_BACKEND = "backend"
        const val EXTRA_DIRECT_START = "directStart"
        const val EXTRA_GUIDE = "guide"

        /** True while the activity lives and still shows the batch generation the caller froze. */
        fun batchStillCurrent(activity: SystemImportActivity, generation: Long): Boolean =
            !activity.disposed && activity.batchGeneration == generation
    }

    internal var batchId = ""
    internal lateinit var repository: ImportRepository
    internal lateinit var mappings: ImportMappingStore
    internal lateinit var controller: SystemWebController
    private lateinit var webView: WebView
    /**
     * Every ledger read-modify-write holds this lock and switches to IO inside it, so two ledger
     * writes never interleave.
     */
    internal val ledgerGate = Mutex()
    internal var disposed = false
    /**
     * Bumped by load, saveEdit and onDestroy; a coroutine that froze an older value drops its
     * result.
     */
    internal var batchGeneration = 0L
    internal var directStart = ImportDirectStartGate(false)
    private val loginGate = ImportLoginGate()

    internal var entries by mutableStateOf(emptyList<ImportEntry>())
        private set
    internal var excludedIds by mutableStateOf(emptySet<String>())
    internal var unsupportedCount by mutableIntStateOf(0)
    internal var pendingCollectionCount by mutableIntStateOf(0)
    internal var message by mutableStateOf("")
    private var pageMessage by mutableStateOf("")
    private var loading by mutableStateOf(false)
    private var prefilling by mutableStateOf(false)
    internal var submitting by mutableStateOf(false)
        private set
    private var stopRequested by mutableStateOf(false)
    internal var backendBrowsing by mutableStateOf(false)
    internal var loggedIn by mutableStateOf(false)
        private set
    private var webVisible by mutableStateOf(false)

    /**
     * Non-null only while a prefill pass runs; autoPrefill and maybeStartDirectImport both treat
     * it as busy.
     */
    internal var prefillJob: Job? = null
    /**
     * Stays true after a pass so autoPrefill runs once; onPageState resets it when a session first
     * appears.
     */
    internal var prefillRequested = false
    internal var onlinePrefillComplete = false
    /**
     * Only the onPrepared answer carrying this token is shown; a newer sendAppleForm call
     * supersedes an older one.
     */
    internal var preparedToken: String? = null
    internal var editingDigest: String? = null
    private var editing by mutableStateOf<ImportDraft?>(null)
    /**
     * Set while one claim is out at the back office, so onDestroy can settle it as unknown.
     */
    private var activeClaim: ImportEntry? = null
    /**
     * Pending callback waiters by request id; an answer whose id is no longer here is dropped.
     */
    private val lookups = mutableMapOf<String, CompletableDeferred<LookupResult>>()
    private val sourcePartners = mutableMapOf<String, CompletableDeferred<LookupResult?>>()
    /**
     * The triple holds the outcome, message and evidence from onSubmit.
     */
    private val submissions = mutableMapOf<String, CompletableDeferred<Triple<String, String, String>>>()

    // The import guide walks its steps over an in-memory preview only.
    private val guideSteps = systemImportGuideSteps()
    internal var guideActive by mutableStateOf(false)
    internal var usageTourMode = false
    internal var guideDataReady by mutableStateOf(false)
    internal var guideIndex by mutableIntStateOf(0)
    internal var guidePage by mutableStateOf(ImportGuidePage.PREVIEW)
    internal var guideContentTarget by mutableStateOf<ImportGuideTarget?>(null)
    internal var guideDraft by mutableStateOf<ImportDraft?>(null)
    private var guideEntries = emptyList<ImportEntry>()
    internal val guideAnchors = mutableMapOf<ImportGuideTarget, LayoutCoordinates>()
    internal val guideRequesters = ImportGuideTarget.entries.associateWith { BringIntoViewRequester() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        batchId = intent.getStringExtra(EXTRA_BATCH_ID).orEmpty()
        directStart = ImportDirectStartGate(intent.getBooleanExtra(EXTRA_DIRECT_START, false))
        repository = ImportRepository(this)
        mappings = ImportMappingStore(this)
        // Built once and returned by the AndroidView factory, so recomposition never makes a
        // second WebView.
        webView = WebView(this)
        controller = SystemWebController(webView, this)
        setContent { MaterialTheme { Screen() } }
        // The usage tour shows the guide only and never asks the back office anything.
        when {
            intent.getBooleanExtra(EXTRA_GUIDE, false) -> startGuide(usageTour = true)
            intent.getBooleanExtra(EXTRA_BACKEND, false) -> openBackend()
            else -> controller.loadHome()
        }
        // Runs in every launch mode, the usage tour included, so the guide gets its preview data.
        load()
    }

    override fun onDestroy() {
        // These two make any in-flight load or edit save drop its result instead of touching
        // state.
        disposed = true
        batchGeneration++
        directStart.cancel()
        loginGate.cancel()
        // Waiters are cancelled first, so the callbacks close() delivers settle nothing in the ledger.
        lookups.values.forEach { it.cancel() }
        sourcePartners.values.forEach { it.cancel() }
        submissions.values.forEach { it.cancel() }
        // Read before close(): lifecycleScope is cancelled with the activity, and submitClaim
        // rethrows cancellation without settling, so this copy is the only handle left. The
        // release runs in its own IO scope for the same reason.
        val active = activeClaim
        controller.close()
        webView.destroy()
        // The claim in flight is settled as unknown before the ledger closes.
        CoroutineScope(Dispatchers.IO).launch { releaseActiveImport(active, repository) }
        super.onDestroy()
    }

    // ---- entries ----

    internal fun setEntries(fresh: List<ImportEntry>) {
        entries = fresh
    }

    internal fun replace(entry: ImportEntry) {
        // Matches on draft id; an entry whose id is not in the list is dropped, not appended.
        entries = entries.map { if (it.draft.id == entry.draft.id) entry else it }
    }

    /**
     * Inclusion also depends on the APPLE_SYSTEM_TEST build flag.
     */
    internal fun included(source: ImportSource): Boolean = ImportPreviewRules.include(source, BuildConfig.APPLE_SYSTEM_TEST)

    internal fun appleTest(source: ImportSource): Boolean = BuildConfig.APPLE_SYSTEM_TEST && ImportPreviewRules.isApple(source)

    internal fun previewErrors(draft: ImportDraft): List<String> = ImportRules.validate(draft)

    internal fun cachedPrefill(draft: ImportDraft): PrefillOption? = mappings.variety(draft.source)

    internal fun varietyCandidate(source: ImportSource): String = ImportPrefillRules.varietyQuery(source)

    internal fun setPrefilling(value: Boolean) {
        prefilling = value
    }

    internal fun setWebVisible(visible: Boolean) {
        webVisible = visible
    }

    internal fun report(error: Throwable, prefix: String) {
        AppLog.error("Import", prefix, error)
        // Falls back to the exception's class name when it carries no message.
        message = "$prefix：${error.message ?: error.javaClass.simpleName}"
    }

    /**
     * Recomputed on every call from Compose state, so Screen recomposes when any input changes.
     */
    private fun progress() = ImportBatchProgress.evaluate(
        batchId, entries, excludedIds, unsupportedCount,
        running = submitting,
        waitingForLogin = loginGate.state == ImportLoginGate.State.WAITING_LOGIN,
        stopRequested = stopRequested,
    )

    private fun load() {
        // Frozen here; a newer load, an edit save or onDestroy makes this pass discard what it
        // read.
        val generation = ++batchGeneration
        loading = true
        lifecycleScope.launch {
            try {
                val loaded = ledgerGate.withLock { withContext(Dispatchers.IO) { LoadEntries(this@SystemImportActivity)() } }
                if (!batchStillCurrent(this@SystemImportActivity, generation)) return@launch
                setEntries(loaded)
                // Each migration takes the lock separately, so other ledger writers can run
                // between entries.
                loaded.forEach { entry ->
                    val labelled = ImportPrefillRules.migratePendingSourceLabel(entry)
                    // Only entries whose label migration changes something are saved.
                    if (labelled != entry && !disposed) {
                        message = "正在准备来源标签：${entry.draft.source.productName}"
                        replace(ledgerGate.withLock { withContext(Dispatchers.IO) { SaveSourceLabelDraft(this@SystemImportActivity, labelled.draft, entry)() } })
                    }
                }
                // Read outside the ledger lock; setting guideDataReady next restarts the guide
                // effect in Screen.
                guideEntries = withContext(Dispatchers.IO) { GuideEntries(this@SystemImportActivity)() }
                guideDataReady = true
                // Prefill starts only after entries are in place, since its plan is taken from
                // them.
                autoPrefill()
            } catch (error: Exception) {
                report(error, "读取本批记录失败")
            } finally {
                loading = false
            }
        }
    }

    // ---- prefill ----

    internal fun autoPrefill() {
        // At most one pass at a time, never during a submit, and never after the activity is gone.
        if (disposed || prefillJob != null || prefillRequested || submitting) return
        prefillRequested = true
        // Login state is frozen for the whole pass; a login that arrives later triggers a second
        // pass from onPageState.
        val online = loggedIn
        // Same editable statuses as the preview card; claimed, successful and unknown entries are
        // never prefilled.
        val editable = setOf(ImportStatus.DRAFT, ImportStatus.APPROVED, ImportStatus.FAILED)
        val plan = entries.filter { it.status in editable }
        setPrefilling(true)
        // Dispatched, so the job is stored before its own finally clears it.
        prefillJob = lifecycleScope.launch(Dispatchers.Main) { autoPrefillPass(plan, online, Ref.BooleanRef()) }
    }

    internal suspend fun updatedEntry(original: ImportDraft, completed: ImportDraft, notes: List<String>): ImportEntry? {
        // Null when the entry has left the ledger; an unchanged draft is returned without a save.
        val current = repository.entry(original.id) ?: return null
        if (completed == current.draft) return current
        return repository.save(
            completed,
            notes.joinToString("；").ifBlank { "已自动填充，核对后确认录入" },
            ImportRules.digest(original),
        )
    }

    internal suspend fun awaitPrefillLookup(kind: String, category: Int?, query: String): LookupResult {
        val requestId = "lookup-${UUID.randomUUID()}"
        val answer = CompletableDeferred<LookupResult>()
        // Registered before the request is sent, so an immediate callback finds its waiter;
        // removed in finally even on cancellation.
        lookups[requestId] = answer
        try {
            // A null category is sent as 0; any kind other than "variety" searches partners.
            if (kind == "variety") controller.searchVarieties(requestId, category ?: 0, query)
            else controller.searchPartners(requestId, query)
            return answer.await()
        } finally {
            lookups.remove(requestId)
        }
    }

    internal fun maybeStartDirectImport() {
        val progress = progress()
        val decision = directStart.consumeWhenReady(
            onlinePrefillComplete = onlinePrefillComplete,
            idle = !submitting && prefillJob == null && loginGate.state == ImportLoginGate.State.IDLE,
            readyCount = progress.ready,
            blocked = progress.blockedReason == ImportBatchProgress.BlockedReason.IN_FLIGHT ||
                progress.blockedReason == ImportBatchProgress.BlockedReason.UNKNOWN_RESULT,
        )
        when (decision) {
            ImportDirectStartGate.Decision.START -> startImport()
            ImportDirectStartGate.Decision.NEEDS_ATTENTION -> message = "本批记录需要先处理，暂未自动导入"
            else -> Unit
        }
    }

    // ---- one-click import ----

    internal fun startImport() {
        val progress = progress()
        // The same guards as the footer button, repeated because the direct-start path calls this
        // too.
        if (submitting || prefilling || !progress.canStart) return
        stopRequested = false
        // A null token means the gate started nothing, so no session check is sent.
        val token = loginGate.begin(progress.readyPlan) ?: return
        message = "正在检查登录并导入"
        // Answered through onSessionChecked, which ignores any request id but the gate's pending
        // token.
        controller.checkSession(token)
    }

    internal fun cancelLoginRequest() {
        // The pending token is read before cancel(), so the controller is told which continuation
        // to drop.
        loginGate.pendingToken?.let(controller::cancelLoginContinuation)
        loginGate.cancel()
    }

    private fun runImport(plan: List<Pair<String, String>>) {
        if (submitting || disposed) return
        // Set before launching, so a second call while the coroutine starts returns at the guard.
        submitting = true
        setWebVisible(false)
        // Frozen so approveFreshEntries can tell whether the batch changed since the plan was
        // made.
        val generation = batchGeneration
        lifecycleScope.launch {
            try {
                val approved = ledgerGate.withLock { withContext(Dispatchers.IO) { approveFreshEntries(plan, generation) } }
                // Nothing approved means nothing is sent; finally still clears the flags.
                if (approved.isEmpty()) return@launch
                approved.forEach(::replace)
                // Losing the remembered mappings only logs a warning; the import itself continues.
                rememberApprovedDrafts(approved).onFailure { AppLog.warn("Import", "已审核档案对应关系未保存", it) }
                submitApproved(approved)
            } catch (error: Exception) {
                if (!disposed) report(error, "导入未完成")
            } finally {
                submitting = false
                // Reset so the next run does not start paused.
                stopRequested = false
            }
        }
    }

    /** Submits the approved entries one by one, stopping after the current one once a pause is asked. */
    internal suspend fun submitApproved(approved: List<ImportEntry>) {
        message = "正在连续导入本批记录"
        for (item in approved) {
            if (disposed || stopRequested) break
            // Re-read from the ledger each time; an entry that has gone is skipped.
            val current = withContext(Dispatchers.IO) { lookupEntry(item.draft.id) } ?: continue
            // Already-saved entries are skipped, so a resumed run never sends one twice.
            if (current.status == ImportStatus.SUCCESS) continue
            // A null claim means the entry could not be claimed for this digest; it is skipped,
            // not failed.
            val claim = ledgerGate.withLock {
                withContext(Dispatchers.IO) { claimForSubmit(item.draft.id, item.approvedDigest) }
            } ?: continue
            // Set before sending so onDestroy can settle it if the activity dies mid-submit.
            activeClaim = claim
            replace(claim)
            val finished = submitClaim(claim)
            activeClaim = null
            replace(finished)
            // An unknown result must be checked in the back office before anything else is sent.
            if (finished.status == ImportStatus.UNKNOWN || disposed) break
        }
        message = if (stopRequested) "导入已暂停，剩余记录保留" else "本轮导入结束，未完成记录可修改后再导入"
    }

    internal fun requestPause() {
        // Checked only between entries; the entry being sent always finishes first.
        stopRequested = true
        message = "本条完成后暂停，后续记录保留"
    }

    internal suspend fun submitClaim(claim: ImportEntry): ImportEntry = try {
        val payload = JSONObject(claim.approvedJson)
        // The partner is looked up only when the draft has no partner id; a null lookup answer is
        // treated like that case and the payload goes out unchanged.
        val partner = if (claim.draft.partnerId.isBlank()) awaitSourcePartner(payload) else null
        // An error, no match or several matches finishes the claim unsent, so nothing reaches the
        // back office.
        if (partner != null && (partner.error != null || partner.options.size != 1)) {
            ledgerGate.withLock { withContext(Dispatchers.IO) { finishUnsentClaim(claim) } }
        } else {
            partner?.let { payload.put("partnerId", it.options.single().id) }
            // The attempt count makes each retry's id unique, so a late answer to an earlier
            // attempt finds no waiter.
            val requestId = "submit-${claim.draft.id}-${claim.attempts}"
            val answer = CompletableDeferred<Triple<String, String, String>>()
            // Registered before submit() so a synchronous callback is not lost.
            submissions[requestId] = answer
            controller.submit(requestId, payload)
            val (outcome, text, evidence) = try { answer.await() } finally { submissions.remove(requestId) }
            ledgerGate.withLock {
                withContext(Dispatchers.IO) {
                    when (outcome) {
                        "SUCCESS" -> finishClaimedImport(claim, ImportStatus.SUCCESS, text.ifBlank { "后台已保存" }, evidence)
                        "FAILED" -> finishClaimedImport(claim, ImportStatus.FAILED, text.ifBlank { "后台明确拒绝保存" }, evidence)
                        "UNKNOWN" -> finishClaimedImport(claim, ImportStatus.UNKNOWN, text.ifBlank { "保存结果未知，请到后台核验" }, evidence)
                        else -> finishUnsentClaim(claim)
                    }
                }
            }
        }
    } catch (error: Exception) {
        // Cancellation leaves the claim open for onDestroy to settle; other errors settle it as
        // interrupted.
        if (error is kotlinx.coroutines.CancellationException) throw error
        AppLog.error("Import", "录入流程被中断", error)
        ledgerGate.withLock { withContext(Dispatchers.IO) { finishInterruptedClaim(claim) } }
    }

    private suspend fun awaitSourcePartner(payload: JSONObject): LookupResult? {
        val requestId = "source-partner-${UUID.randomUUID()}"
        val answer = CompletableDeferred<LookupResult?>()
        // Registered before ensureSourcePartner so an immediate answer is caught.
        sourcePartners[requestId] = answer
        controller.ensureSourcePartner(requestId, payload)
        return try { AwaitSourcePartnerResult(answer)() } finally { sourcePartners.remove(requestId) }
    }

    private fun sendAppleForm(preview: ImportDraft) {
        val token = "apple-${UUID.randomUUID()}"
        preparedToken = token
        lifecycleScope.launch { fillAppleTestForm(token, preview) }
    }

    // ---- editing and verification ----

    private fun edit(entry: ImportEntry) {
        // Taken when editing opens, so a save can detect a change made since then.
        editingDigest = ImportRules.digest(entry.draft)
        editing = entry.draft
    }

    private fun saveEdit(draft: ImportDraft) {
        // Also invalidates a load still in flight, so it cannot overwrite the edited entry.
        val generation = ++batchGeneration
        lifecycleScope.launch {
            try {
                val saved = ledgerGate.withLock { withContext(Dispatchers.IO) { saveEditorDraft(draft) } }
                // Results for a destroyed activity or a superseded edit are dropped; on failure
                // the editor stays open.
                if (disposed || batchGeneration != generation) return@launch
                saved?.let(::replace)
                editing = null
                editingDigest = null
                message = "修改已保存，可继续导入"
            } catch (error: ImportPreviewChangedException) {
                report(error, "预览后内容已改变，请重新打开修改")
            } catch (error: Exception) {
                report(error, "修改未保存")
            }
        }
    }

    private fun resolve(entry: ImportEntry, saved: Boolean, evidence: String) {
        lifecycleScope.launch {
            try {
                // A null result means the ledger recorded nothing, so the list is left as is.
                ledgerGate.withLock { withContext(Dispatchers.IO) { resolveUnknownEntry(entry, saved, evidence) } }?.let(::replace)
            } catch (error: Exception) {
                report(error, "核验结果未记录")
            }
        }
    }

    // ---- back office ----

    private fun openBackend() {
        backendBrowsing = true
        setWebVisible(true)
        controller.loadHome()
    }

    private fun closeBackend() {
        backendBrowsing = false
        // The page stays visible while importing or awaiting login, since the login page and
        // submissions run in it.
        if (!submitting && loginGate.state != ImportLoginGate.State.WAITING_LOGIN) setWebVisible(false)
        // A back-office-only launch has nothing else to return to.
        if (intent.getBooleanExtra(EXTRA_BACKEND, false)) finish()
    }

    override fun onProgress(message: String) {
        // Blank progress messages never clear the current one.
        if (!disposed && message.isNotBlank()) this.message = message
    }

    override fun onPageState(loggedIn: Boolean, message: String) {
        if (disposed) return
        // Kept so only a change from logged out to logged in triggers a second prefill pass.
        val wasLoggedIn = this.loggedIn
        this.loggedIn = loggedIn
        pageMessage = message
        // A login completed inside the page lets the gate release the plan it was holding.
        loginGate.pendingToken?.let { token ->
            loginGate.onLoginPageState(token, loggedIn)?.let { plan -> runImport(plan) }
        }
        // A session that appears after the offline pass gets the online pass.
        if (loggedIn && !wasLoggedIn && !onlinePrefillComplete && prefillJob == null) {
            // Cleared so the autoPrefill guard lets this second pass through.
            prefillRequested = false
            autoPrefill()
        }
    }

    override fun onSessionChecked(requestId: String, state: SystemSessionState, message: String) {
        // Answers for any request but the gate's pending one are ignored.
        if (disposed || requestId != loginGate.pendingToken) return
        when (state) {
            SystemSessionState.UNAVAILABLE -> {
                cancelLoginRequest()
                this.message = message.ifBlank { "后台暂不可用，本次导入未开始" }
            }
            else -> when (val decision = loginGate.onCheckSession(requestId, state == SystemSessionState.AUTHENTICATED)) {
                is ImportLoginGate.Decision.Start -> runImport(decision.plan)
                is ImportLoginGate.Decision.OpenLogin -> {
                    this.message = "请登录管理系统后台，成功后自动导入本次记录"
                    setWebVisible(true)
                    controller.loadLogin(decision.token)
                }
                ImportLoginGate.Decision.Ignored -> Unit
            }
        }
    }

    override fun onPrepared(requestId: String, ok: Boolean, message: String, evidence: String) {
        if (disposed || requestId != preparedToken) return
        // Cleared so a repeated callback for the same token is ignored.
        preparedToken = null
        this.message = if (ok) "测试表单已填写，请在后台核对" else "测试表单未填写：$message"
    }

    override fun onSubmit(requestId: String, outcome: String, message: String, evidence: String) {
        // An unknown id is ignored; CompletableDeferred ignores a second complete for the same
        // request.
        submissions[requestId]?.complete(Triple(outcome, message, evidence))
    }

    override fun onLookup(requestId: String, kind: String, options: List<SystemOption>, error: String?) {
        val result = LookupResult(options.map { PrefillOption(it.id, it.name, it.detail) }, error)
        // Source-partner answers go to their own waiters; every other kind goes to the prefill
        // lookups.
        if (kind == "source-partner") sourcePartners[requestId]?.complete(result)
        else lookups[requestId]?.complete(result)
    }

    // ---- guide ----

    internal fun guidePreviewEntry(): ImportEntry = guideEntries.firstOrNull()
        ?: entries.firstOrNull()
        ?: ImportEntry(ImportDraft("guide-preview", ImportSource(batchId, 0L, productName = "示例商品")))

    private fun startGuide(usageTour: Boolean) {
        usageTourMode = usageTour
        // Starting at step 0 makes Screen save the list position before the tour moves it.
        guideIndex = 0
        guideActive = true
    }

    private fun endGuide() {
        guideActive = false
        guideDraft = null
        guideContentTarget = null
        // The usage tour was launched only for the guide, so ending it closes the activity.
        if (usageTourMode) finish()
    }

    // ---- screen ----

    private fun Modifier.guide(target: ImportGuideTarget): Modifier = this
        .onGloballyPositioned { guideAnchors[target] = it }
        .bringIntoViewRequester(guideRequesters.getValue(target))

    @Composable
    private fun Screen() {
        val listState = rememberLazyListState()
        val cover = remember { Animatable(0f) }
        val transitioning = remember { mutableStateOf(false) }
        val savedListPosition = remember { IntArray(2) }
        val renderedBounds = remember { mutableStateOf<Rect?>(null) }
        val renderedIndex = remember { mutableIntStateOf(0) }
        // Restarts on each step change and when guide data arrives.
        LaunchedEffect(guideActive, guideIndex, guideDataReady) {
            // Saved only at step 0 so it is the position from before the tour.
            if (guideActive && guideIndex == 0) {
                savedListPosition[0] = listState.firstVisibleItemIndex
                savedListPosition[1] = listState.firstVisibleItemScrollOffset
            }
            runGuideTourLoop(cover, guideSteps, listState, transitioning, savedListPosition, renderedBounds, renderedIndex)
        }
        // A back-office-only launch leaves back to the system, which finishes the activity.
        BackHandler(editing != null || backendBrowsing && !intent.getBooleanExtra(EXTRA_BACKEND, false)) {
            if (editing != null) editing = null else closeBackend()
        }
        val progress = progress()
        val status = ImportUiStatus.project(progress, entries, loading, prefilling, pageMessage, message)
        Box(Modifier.fillMaxSize().background(CollectorColors.Background)) {
            Column(Modifier.fillMaxSize()) {
                if (webVisible) {
                    Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { closeBackend() }, modifier = Modifier.guide(ImportGuideTarget.BACKEND_RETURN)) { Text("返回") }
                        Text(if (loggedIn) "后台已登录" else "后台未登录", Modifier.weight(1f).guide(ImportGuideTarget.BACKEND_SESSION), color = CollectorColors.Ink)
                        TextButton(onClick = { controller.loadHome() }, modifier = Modifier.guide(ImportGuideTarget.BACKEND_HOME)) { Text("后台首页") }
                    }
                    if (pageMessage.isNotBlank()) Text(pageMessage, Modifier.padding(horizontal = 12.dp), color = CollectorColors.Muted)
                }
                // Kept in composition at zero size when hidden, so the WebView stays attached
                // while imports run with the page hidden.
                AndroidView(factory = { webView }, modifier = if (webVisible) Modifier.fillMaxWidth().weight(1f) else Modifier.size(0.dp))
                if (!webVisible) {
                    LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
                        item { Header(status) }
                        item { Preview() }
                        item { Evidence() }
                    }
                    Footer(progress)
                }
            }
            if (guideActive) {
                UsageTourOverlay(
                    stepIndex = renderedIndex.intValue,
                    steps = guideSteps.map(ImportGuideStep::content),
                    targetBounds = renderedBounds.value,
                    coverAlpha = cover.value,
                    navigationEnabled = !transitioning.value,
                    onPrevious = { if (guideIndex > 0) guideIndex-- },
                    onNext = { if (guideIndex < guideSteps.lastIndex) guideIndex++ else endGuide() },
                    onExit = { endGuide() },
                )
            }
        }
    }

    @Composable
    private fun Header(status: ImportUiStatus.Projection) {
        Column(Modifier.fillMaxWidth().padding(12.dp).guide(ImportGuideTarget.HEADER), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("导入管理系统", style = MaterialTheme.typography.titleLarge, color = CollectorColors.Ink)
            Text(status.summary, color = CollectorColors.Ink)
            status.notices.forEach { Text(it, color = CollectorColors.Warning) }
            if (unsupportedCount > 0) Text("$unsupportedCount 条商品不支持导入", color = CollectorColors.Muted)
            if (pendingCollectionCount > 0) Text("另有 $pendingCollectionCount 条待核验采集记录未列入", color = CollectorColors.Muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ignored during the guide so a tap on a highlighted target does nothing real.
                OutlinedButton(onClick = { if (!guideActive) openBackend() }, modifier = Modifier.guide(ImportGuideTarget.LOGIN_ENTRY)) {
                    Text(if (loggedIn) "管理系统后台" else "登录管理系统后台")
                }
                TextButton(onClick = { startGuide(usageTour = false) }) { Text("如何使用") }
            }
        }
    }

    @Composable
    private fun Preview() {
        val draft = editing
        if (draft != null && !guideActive) {
            Editor(draft)
            return
        }
        // The guide shows one entry, with guideDraft laid over its draft when set.
        val shown = if (guideActive) listOf(guidePreviewEntry().let { entry -> guideDraft?.let { entry.copy(draft = it) } ?: entry }) else entries
        ImportPreviewPager(shown, Modifier.padding(horizontal = 12.dp)) { entry -> PreviewCard(entry) }
    }

    @Composable
    private fun PreviewCard(entry: ImportEntry) {
        val draft = entry.draft
        // A validation failure shows no errors rather than breaking the card.
        val errors = remember(draft) { runCatching { previewErrors(draft) }.getOrDefault(emptyList()) }
        Column(
            Modifier.fillMaxWidth().background(CollectorColors.Surface).padding(12.dp).guide(ImportGuideTarget.PREVIEW_CARD),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(draft.source.productName, style = MaterialTheme.typography.titleMedium, color = CollectorColors.Ink)
            Text("采集价 ${draft.source.sourcePrice} ${draft.source.sourceUnit}　净重 ${draft.source.netWeightG} 克", color = CollectorColors.Muted)
            Column(Modifier.guide(ImportGuideTarget.PRICES)) {
                Text("类型 ${draft.category ?: "未定"}　价格类型 ${draft.priceType ?: "未定"}　日期 ${draft.priceDate}", color = CollectorColors.Ink)
                Text("品种 ${draft.varietyName.ifBlank { "待补充" }}　收购商 ${draft.partnerName.ifBlank { "待补充" }}", color = CollectorColors.Ink)
                Text("元/市斤 高 ${draft.highPricePerJin} 低 ${draft.lowPricePerJin} 售 ${draft.salePricePerJin}", color = CollectorColors.Ink)
            }
            Text("状态 ${entry.status.name}", color = CollectorColors.Muted)
            if (entry.lastMessage.isNotBlank()) Text(entry.lastMessage, color = CollectorColors.Muted)
            errors.forEach { Text(it, color = CollectorColors.Warning) }
            val editable = entry.status in setOf(ImportStatus.DRAFT, ImportStatus.APPROVED, ImportStatus.FAILED)
            if (editable) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { if (!guideActive) edit(entry) }, enabled = !submitting, modifier = Modifier.guide(ImportGuideTarget.MODIFY)) { Text("修改") }
                val excluded = draft.id in excludedIds
                // Exclusion lives only in activity state and is fed to progress().
                TextButton(onClick = { if (!guideActive) excludedIds = if (excluded) excludedIds - draft.id else excludedIds + draft.id }, enabled = !submitting) {
                    Text(if (excluded) "恢复导入" else "本条不导入")
                }
                if (appleTest(draft.source)) TextButton(onClick = { sendAppleForm(draft) }) { Text("填写测试表单") }
            }
            if (entry.status == ImportStatus.UNKNOWN && !guideActive) Verification(entry)
        }
    }

    @Composable
    private fun Verification(entry: ImportEntry) {
        // Cleared when a different entry takes this slot.
        var evidence by remember(entry.draft.id) { mutableStateOf("") }
        Text("系统核验后记录结果", color = CollectorColors.Ink)
        OutlinedTextField(evidence, { evidence = it }, Modifier.fillMaxWidth(), label = { Text("核验依据") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { resolve(entry, true, evidence) }) { Text("后台已保存") }
            OutlinedButton(onClick = { resolve(entry, false, evidence) }) { Text("后台未保存") }
        }
    }

    @Composable
    private fun Editor(draft: ImportDraft) {
        // Fields reset only when another draft opens, not when this one recomposes.
        var variety by remember(draft.id) { mutableStateOf(draft.varietyName) }
        var partner by remember(draft.id) { mutableStateOf(draft.partnerName) }
        var priceType by remember(draft.id) { mutableStateOf(draft.priceType?.toString().orEmpty()) }
        var high by remember(draft.id) { mutableStateOf(draft.highPricePerJin) }
        var low by remember(draft.id) { mutableStateOf(draft.lowPricePerJin) }
        var sale by remember(draft.id) { mutableStateOf(draft.salePricePerJin) }
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(draft.source.productName, style = MaterialTheme.typography.titleMedium, color = CollectorColors.Ink)
            OutlinedTextField(variety, { variety = it }, Modifier.fillMaxWidth().guide(ImportGuideTarget.EDIT_VARIETY), label = { Text("品种") })
            OutlinedTextField(partner, { partner = it }, Modifier.fillMaxWidth().guide(ImportGuideTarget.EDIT_PARTNER), label = { Text("收购商") })
            OutlinedTextField(priceType, { priceType = it }, Modifier.fillMaxWidth().guide(ImportGuideTarget.EDIT_PRICE_TYPE), label = { Text("价格类型") })
            Column(Modifier.guide(ImportGuideTarget.EDIT_PRICES)) {
                OutlinedTextField(high, { high = it }, Modifier.fillMaxWidth(), label = { Text("最高价（元/市斤）") })
                OutlinedTextField(low, { low = it }, Modifier.fillMaxWidth(), label = { Text("最低价（元/市斤）") })
                OutlinedTextField(sale, { sale = it }, Modifier.fillMaxWidth(), label = { Text("售价（元/市斤）") })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Names are trimmed, a changed name clears its looked-up id, and a price type that
                // isn't an integer becomes null.
                Button(
                    onClick = {
                        saveEdit(draft.copy(
                            varietyName = variety.trim(),
                            // A changed name no longer matches the looked-up id.
                            varietyId = if (variety.trim() == draft.varietyName) draft.varietyId else "",
                            partnerName = partner.trim(),
                            partnerId = if (partner.trim() == draft.partnerName) draft.partnerId else "",
                            priceType = priceType.trim().toIntOrNull(),
                            highPricePerJin = high.trim(), lowPricePerJin = low.trim(), salePricePerJin = sale.trim(),
                        ))
                    },
                    modifier = Modifier.guide(ImportGuideTarget.SAVE_EDIT),
                ) { Text("保存修改") }
                // Discards the edit without touching the ledger.
                TextButton(onClick = { editing = null }) { Text("取消") }
            }
        }
    }

    @Composable
    private fun Evidence() {
        var expanded by remember { mutableStateOf(false) }
        // Outside the guide, an empty batch shows no evidence section.
        val entry = if (guideActive) guidePreviewEntry() else entries.firstOrNull() ?: return
        Column(Modifier.fillMaxWidth().padding(12.dp).guide(ImportGuideTarget.EVIDENCE)) {
            TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "收起采集依据" else "展开采集依据") }
            if (expanded) Text(entry.draft.source.evidence, color = CollectorColors.Muted)
        }
    }

    @Composable
    private fun Footer(progress: ImportBatchProgress.Snapshot) {
        Column(Modifier.fillMaxWidth().background(CollectorColors.Surface).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (progress.target > 0) Text("已导入 ${progress.success} / ${progress.target}，剩余 ${progress.remaining}", color = CollectorColors.Muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { if (!guideActive) startImport() },
                    enabled = progress.canStart && !prefilling && !submitting,
                    modifier = Modifier.weight(1f).guide(ImportGuideTarget.CONFIRM),
                ) {
                    // The label changes once any entry has succeeded or failed.
                    Text(if (progress.success > 0 || progress.failed > 0) "继续导入 ${progress.ready} 条" else "一键导入 ${progress.ready} 条")
                }
                // Disabled after one tap; the pause takes effect after the current entry.
                if (submitting) OutlinedButton(onClick = ::requestPause, enabled = !stopRequested) {
                    Text("本条完成后暂停")
                }
            }
        }
    }
}
