/*
 * Runs a fixed set of ledger checks against ImportRepository on synthetic rows and writes a JSON
 * report, using a database directory created fresh under the app cache for each run. onCreate
 * starts the instrumentation thread; onStart hands runChecks to one worker thread with a 45-second
 * limit, then adds timing and paths to the report, saves it atomically and finishes with a result
 * Bundle. runChecks shares one repository across all checks and opens extra instances to act as
 * other pages or processes. IsolatedDatabaseContext sends every database open to the one allowed
 * file in that directory.
 */
package com.teldavo.lychee.debug

import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.SystemClock
import android.util.AtomicFile
import com.teldavo.lychee.integration.ImportEntry
import com.teldavo.lychee.integration.ImportRepository
import com.teldavo.lychee.integration.ImportRules
import com.teldavo.lychee.integration.ImportStatus
import com.teldavo.lychee.model.ProductCandidate
import com.teldavo.lychee.model.ProductRow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * 在独立缓存目录内合成验证系统内互斥账本和崩溃恢复，不接触采集库或客户数据。
 */
class ImportLedgerInstrumentation : Instrumentation() {
    /**
     * Instrumentation.start() creates the instrumentation thread, which then calls onStart;
     * without it the checks never run and finish is never reached.
     */
    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        start()
    }

    /**
     * Any outcome, including a timeout or a failed report write, ends in one finish call carrying
     * the result Bundle.
     */
    override fun onStart() {
        val startedAt = SystemClock.elapsedRealtime()
        val startedAtTime = OffsetDateTime.now().toString()
        // A random run id gives each run a new, empty database directory. The exact counts
        // asserted inside runChecks, such as the two verification rows, depend on starting empty.
        val runId = UUID.randomUUID().toString()
        val isolatedDirectory = File(targetContext.cacheDir, "import-ledger-probe-$runId")
        // The report sits under a diagnostics subfolder of the cache rather than inside the
        // isolated database directory, so its path can be returned in the result Bundle.
        val reportFile = File(targetContext.cacheDir, "diagnostics/import-ledger-probe-$runId.json")
        // Uses one daemon worker, so a check that hangs past the deadline cannot keep the process
        // alive once shutdownNow has interrupted it.
        val executor = Executors.newSingleThreadExecutor { work ->
            Thread(work, "import-ledger-probe").apply { isDaemon = true }
        }
        val result = Bundle()
        var success = false
        try {
            val future = executor.submit(
                Callable { runChecks(IsolatedDatabaseContext(targetContext, isolatedDirectory)) }
            )
            val report = try {
                // Blocks at most 45 seconds, the same figure baseReport records as
                // timeout_seconds; change both together.
                future.get(45L, TimeUnit.SECONDS)
            } catch (error: Throwable) {
                // cancel(true) interrupts the worker, and the interrupt check in runChecks' test
                // helper then stops the remaining checks before they start.
                future.cancel(true)
                // An ExecutionException wraps whatever runChecks threw, so its cause is reported.
                // Timeouts and interrupts are reported as they are.
                val cause = if (error is ExecutionException) error.cause ?: error else error
                // The fallback report keeps baseReport's zero counts and empty checks array, so a
                // timeout shows total 0 even if some checks had already run.
                baseReport()
                    .put("status", if (error is TimeoutException) "timeout" else "failed")
                    .put("error", cause.toString())
            }
            // This started_at overwrites the one baseReport set, so the report shows when onStart
            // began rather than when the JSON object was built.
            report.put("elapsed_ms", SystemClock.elapsedRealtime() - startedAt)
                .put("started_at", startedAtTime)
                .put("isolated_database_directory", isolatedDirectory.absolutePath)
            // The diagnostics folder may not exist yet. If it cannot be created, check throws and
            // the outer catch reports status failed with no report_file.
            check(reportFile.parentFile!!.isDirectory || reportFile.parentFile!!.mkdirs()) { "无法创建缓存报告目录" }
            // AtomicFile writes to a side file and replaces the target only in finishWrite, so a
            // crash mid-write leaves no half-written report.
            AtomicFile(reportFile).run {
                val output = startWrite()
                try {
                    output.write(report.toString(2).toByteArray(Charsets.UTF_8))
                    finishWrite(output)
                } catch (error: Throwable) {
                    // failWrite drops the partial side file. The rethrow sends the error to the
                    // outer catch so the run is marked failed.
                    failWrite(output)
                    throw error
                }
            }
            // Only a report whose status is exactly "success" counts; the timeout and failed
            // fallbacks always give RESULT_CANCELED.
            success = report.optString("status") == "success"
            result.putString("status", report.optString("status"))
            result.putString("report_file", reportFile.absolutePath)
            result.putString("report_json", report.toString())
            result.putInt("total", report.optInt("total"))
            result.putInt("passed", report.optInt("passed"))
            result.putInt("failed", report.optInt("failed"))
            // The error key exists only on the fallback reports from the timeout or failure
            // branch.
            if (report.has("error")) result.putString("error", report.optString("error"))
        } catch (error: Throwable) {
            result.putString("status", "failed")
            result.putString("error", error.toString())
        } finally {
            // shutdownNow interrupts the worker even after a timeout, on top of the earlier
            // cancel.
            executor.shutdownNow()
        }
        // These three flags are fixed and added on every path, including when the report could not
        // be written.
        result.putBoolean("real_customer_database_touched", false)
        result.putBoolean("network_used", false)
        result.putBoolean("real_process_kill_verified", false)
        finish(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
    }

    /**
     * Runs the checks in order against one shared repository, counting each pass and failure, and
     * returns a report whose status is success only when exactly 15 checks pass.
     */
    private fun runChecks(context: IsolatedDatabaseContext): JSONObject {
        val checks = JSONArray()
        var passed = 0
        var failed = 0

        // The interrupt check sits outside the try, so a cancellation stops the whole run instead
        // of being recorded as a failed check. Anything thrown inside block, including an
        // InterruptedException from a latch, counts as a failure for that check only.
        fun test(name: String, block: () -> Unit) {
            if (Thread.currentThread().isInterrupted) throw InterruptedException("录入账本诊断已取消")
            try {
                block()
                checks.put(JSONObject().put("name", name).put("status", "passed"))
                passed += 1
            } catch (error: Throwable) {
                checks.put(
                    JSONObject()
                        .put("name", name)
                        .put("status", "failed")
                        .put("error", error.toString())
                )
                failed += 1
            }
        }

        // Shared by every check and closed in the finally below. Each check uses its own row ids
        // (1 to 21) so entries from different checks never collide.
        val repository = ImportRepository(context)
        try {
            test("审批固定源字段和目标字段并跨实例回读") {
                // ready stores the approval through the shared instance; a second instance then
                // reads it back, so the equality proves the data was persisted and is not a cached
                // object.
                val entry = ready(repository, row(1))
                ImportRepository(context).use { reopened ->
                    val persisted = checkNotNull(reopened.entry(entry.draft.id))
                    check(
                        persisted == entry
                            && persisted.draft.source == ImportRules.initial(row(1)).source
                    )
                    // The stored snapshot and digest must equal values recomputed by ImportRules
                    // from the stored draft.
                    check(persisted.approvedJson == ImportRules.approvedJson(persisted.draft))
                    check(persisted.approvedDigest == ImportRules.digest(persisted.draft))
                }
            }

            test("缺字段拒绝批准并保留原草稿") {
                // draftFor returns a draft without the target fields that ready fills in, so
                // approving it with its own current digest must still be rejected and leave the
                // stored entry as it was.
                val draft = repository.draftFor(row(2))
                expectRejected { repository.approve(draft.draft.id, ImportRules.digest(draft.draft)) }
                check(repository.entry(draft.draft.id) == draft)
            }

            test("编辑目标字段撤销批准") {
                val entry = ready(repository, row(3))
                // Any save after approval must drop the entry back to DRAFT and clear both the
                // digest and the snapshot.
                val edited = repository.save(entry.draft.copy(city = "合成测试城市二"))
                check(
                    edited.status == ImportStatus.DRAFT
                        && edited.approvedDigest.isBlank()
                        && edited.approvedJson.isBlank()
                )
                // With the approval cleared, beginSubmit must find nothing to claim.
                check(repository.beginSubmit(edited.draft.id) == null)
            }

            test("同源记录变化撤销批准和旧目标映射") {
                val source = row(4)
                val approved = ready(repository, source)
                // Same row id with a changed source price: the test expects the same draft id,
                // approval cleared, variety mapping blanked and the new price recorded as the text
                // 21.00.
                val changed = repository.draftFor(
                    source.copy(product = source.product.copy(price = BigDecimal("21.00")))
                )
                check(changed.draft.id == approved.draft.id && changed.status == ImportStatus.DRAFT)
                check(changed.approvedDigest.isBlank() && changed.draft.varietyId.isBlank())
                check(changed.draft.source.sourcePrice == "21.00")
            }

            // The digest handed to beginSubmit acts as a fence. The first approval's digest must
            // not claim the re-approved entry, and the failed claim must leave the entry
            // unchanged.
            test("用户确认摘要在事务领取时形成围栏") {
                val approved = ready(repository, row(5))
                val edited = repository.save(approved.draft.copy(city = "合成测试城市二"))
                val digest = ImportRules.digest(edited.draft)
                val latest = repository.approve(edited.draft.id, digest)
                check(repository.beginSubmit(latest.draft.id, approved.approvedDigest) == null)
                check(repository.entry(latest.draft.id) == latest)
                val claimed = checkNotNull(repository.beginSubmit(latest.draft.id, latest.approvedDigest))
                // The claim is closed as FAILED with no send made, so the entry does not remain in
                // SUBMITTING.
                repository.finish(
                    claimed.draft.id,
                    ImportStatus.FAILED,
                    "合成测试：明确未发送",
                    "无网络调用",
                    claimed.attempts
                )
            }

            test("两个实例并发领取最多一个成功") {
                val approved = ready(repository, row(6))
                // Two threads, each opening its own repository, act as two independent callers.
                val pool = Executors.newFixedThreadPool(2) { work ->
                    Thread(work, "ledger-claim-probe").apply { isDaemon = true }
                }
                val startGate = CountDownLatch(1)
                try {
                    val futures = (1..2).map {
                        pool.submit(
                            Callable {
                                ImportRepository(context).use { attemptRepository ->
                                    check(startGate.await(3, TimeUnit.SECONDS)) { "并发领取门闩超时" }
                                    attemptRepository.beginSubmit(approved.draft.id, approved.approvedDigest)
                                }
                            }
                        )
                    }
                    startGate.countDown()
                    val claims = futures
                        .map { it.get(5, TimeUnit.SECONDS) }
                        .filterNotNull()
                    // Exactly one non-null claim and one recorded attempt: the loser must get null
                    // and leave no attempt row behind.
                    check(claims.size == 1)
                    check(repository.attempts(approved.draft.id).size == 1)
                    repository.finish(
                        approved.draft.id,
                        ImportStatus.FAILED,
                        "合成测试：明确未发送",
                        "无网络调用",
                        claims.single().attempts
                    )
                } finally {
                    // Counting down again releases any thread still waiting if an exception
                    // skipped the countDown above; a second countDown on a latch already at zero
                    // has no effect.
                    startGate.countDown()
                    pool.shutdownNow()
                }
            }

            test("成功记录不能重复领取或编辑重新批准") {
                val approved = ready(repository, row(7))
                // Drives one entry to SUCCESS, then checks that it cannot be claimed again, saved
                // or re-approved.
                val claimed = checkNotNull(repository.beginSubmit(approved.draft.id, approved.approvedDigest))
                val success = repository.finish(
                    claimed.draft.id,
                    ImportStatus.SUCCESS,
                    "合成成功回执",
                    "合成记录ID test-only-7；未访问客户后台",
                    claimed.attempts
                )
                check(repository.beginSubmit(success.draft.id, success.approvedDigest) == null)
                expectRejected { repository.save(success.draft) }
                expectRejected { repository.approve(success.draft.id) }
            }

            test("UNKNOWN禁止重复且两种人工核验保留原未知尝试") {
                // Builds an entry in UNKNOWN from a claim that finished without a known result,
                // and checks that such an entry can be neither claimed nor saved.
                fun unknown(id: Long): ImportEntry {
                    val approved = ready(repository, row(id))
                    val started = checkNotNull(repository.beginSubmit(approved.draft.id, approved.approvedDigest))
                    return repository.finish(
                        started.draft.id,
                        ImportStatus.UNKNOWN,
                        "合成未知结果",
                        "合成测试无网络",
                        started.attempts
                    ).also {
                        check(repository.beginSubmit(it.draft.id, it.approvedDigest) == null)
                        expectRejected { repository.save(it.draft) }
                    }
                }

                val confirm = unknown(8)
                // A blank note, a note of 2001 characters and a digest that does not match must
                // each be rejected before any verification is stored.
                expectRejected {
                    repository.resolveUnknown(confirm.draft.id, true, "", confirm.approvedDigest)
                }
                expectRejected {
                    repository.resolveUnknown(confirm.draft.id, true, "x".repeat(2001), confirm.approvedDigest)
                }
                expectRejected {
                    repository.resolveUnknown(confirm.draft.id, true, "合成核验记录", "stale-digest")
                }
                // Passing true records that the remote save was confirmed: the entry becomes
                // SUCCESS and cannot be claimed, while the one attempt keeps its UNKNOWN status.
                val confirmed = repository.resolveUnknown(
                    confirm.draft.id,
                    true,
                    "合成核验：test-only-8已保存",
                    confirm.approvedDigest
                )
                check(confirmed.status == ImportStatus.SUCCESS && repository.beginSubmit(confirm.draft.id) == null)
                check(repository.attempts(confirm.draft.id).single().status == ImportStatus.UNKNOWN)

                val absent = unknown(9)
                // Passing false records that no remote record was found: the entry returns to
                // DRAFT with the approval cleared but the source kept, so a person must re-approve
                // it before it can be claimed.
                val reset = repository.resolveUnknown(
                    absent.draft.id,
                    false,
                    "合成核验：测试查询条件无记录",
                    absent.approvedDigest
                )
                check(
                    reset.status == ImportStatus.DRAFT
                        && reset.approvedDigest.isBlank()
                        && reset.approvedJson.isBlank()
                )
                check(reset.draft.source == absent.draft.source && repository.beginSubmit(reset.draft.id) == null)
                check(repository.attempts(absent.draft.id).single().status == ImportStatus.UNKNOWN)

                // Reads the table directly: the two successful resolutions leave two rows, and
                // confirmed_saved sums to 1, one row for each outcome. The three rejected calls
                // add none.
                context.openOrCreateDatabase(DATABASE_NAME, 0, null).use { database ->
                    database.rawQuery(
                        "SELECT COUNT(*),SUM(confirmed_saved) FROM import_verifications",
                        null
                    ).use {
                        check(it.moveToFirst() && it.getInt(0) == 2 && it.getInt(1) == 1)
                    }
                }
            }

            test("上一尝试迟到回执不能覆盖下一尝试") {
                val approved = ready(repository, row(10))
                val first = checkNotNull(repository.beginSubmit(approved.draft.id, approved.approvedDigest))
                repository.finish(
                    first.draft.id,
                    ImportStatus.FAILED,
                    "合成第一尝试未发送",
                    "无网络",
                    first.attempts
                )
                // Finishing the first attempt as FAILED lets the same approval be claimed again as
                // a second attempt with a new attempts value.
                val second = checkNotNull(repository.beginSubmit(first.draft.id, first.approvedDigest))
                // A late receipt that quotes the first attempt's attempts value must be rejected.
                // The entry stays SUBMITTING and keeps the second attempt's number.
                expectRejected {
                    repository.finish(
                        first.draft.id,
                        ImportStatus.SUCCESS,
                        "合成迟到回执",
                        "测试旧回执",
                        first.attempts
                    )
                }
                check(repository.entry(second.draft.id)?.status == ImportStatus.SUBMITTING)
                check(repository.entry(second.draft.id)?.attempts == second.attempts)
                repository.finish(
                    second.draft.id,
                    ImportStatus.FAILED,
                    "合成第二尝试未发送",
                    "无网络",
                    second.attempts
                )
            }

            test("旧owner和同进程弃置恢复UNKNOWN，保留其他活动owner") {
                val abandoned = ready(repository, row(11))
                val started = checkNotNull(repository.beginSubmit(abandoned.draft.id, abandoned.approvedDigest))
                // Returns 0 because the only SUBMITTING entry belongs to this live repository's
                // own owner.
                check(repository.recoverInterrupted() == 0)
                context.openOrCreateDatabase(DATABASE_NAME, 0, null).use { database ->
                    database.execSQL(
                        "UPDATE import_entries SET submission_owner=? WHERE id=?",
                        arrayOf("simulated-old-process-owner", started.draft.id)
                    )
                }
                // Exactly that one entry is recovered: it moves to UNKNOWN and its attempt is
                // marked UNKNOWN, so it is never resent automatically.
                check(repository.recoverInterrupted() == 1)
                check(repository.entry(started.draft.id)?.status == ImportStatus.UNKNOWN)
                check(repository.attempts(started.draft.id).single().status == ImportStatus.UNKNOWN)
                check(repository.beginSubmit(started.draft.id, started.approvedDigest) == null)

                // sameProcessA holds one claim (activeB) and one approved but unclaimed entry
                // (abandonedOwnerC). The shared repository holds its own claim, activeC, on
                // activeA.
                ImportRepository(context).use { sameProcessA ->
                    val abandonedB = ready(sameProcessA, row(12))
                    val activeB = checkNotNull(sameProcessA.beginSubmit(abandonedB.draft.id, abandonedB.approvedDigest))
                    val abandonedOwnerC = ready(sameProcessA, row(14))
                    val activeA = ready(repository, row(13))
                    val activeC = checkNotNull(repository.beginSubmit(activeA.draft.id, activeA.approvedDigest))
                    // After releaseSubmissionOwner, sameProcessA may no longer claim or approve.
                    // Its open claim stays SUBMITTING until another instance runs recovery.
                    sameProcessA.releaseSubmissionOwner()
                    check(
                        sameProcessA.beginSubmit(abandonedOwnerC.draft.id, abandonedOwnerC.approvedDigest) ==
                            null
                    )
                    expectRejected {
                        sameProcessA.approve(abandonedOwnerC.draft.id, abandonedOwnerC.approvedDigest)
                    }
                    check(sameProcessA.entry(activeB.draft.id)?.status == ImportStatus.SUBMITTING)
                    ImportRepository(context).use { sameProcessB ->
                        check(sameProcessB.recoverInterrupted() == 1)
                        check(sameProcessB.entry(activeB.draft.id)?.status == ImportStatus.UNKNOWN)
                        check(sameProcessB.attempts(activeB.draft.id).single().status == ImportStatus.UNKNOWN)
                        check(sameProcessB.entry(activeC.draft.id)?.status == ImportStatus.SUBMITTING)
                        check(sameProcessB.recoverInterrupted() == 0)
                    }
                    repository.finish(
                        activeC.draft.id,
                        ImportStatus.FAILED,
                        "合成活动owner未发送",
                        "无网络",
                        activeC.attempts
                    )
                }
            }

            test("三个目标价格和可选来源信息审批后跨实例持久化") {
                val source = row(15)
                val original = ready(repository, source)
                // Sets the optional source city and all three per-jin target prices as strings;
                // saving clears the approval, so it is approved again with the new digest.
                val edited = repository.save(
                    original.draft.copy(
                        sourceCity = "上海市",
                        highPricePerJin = "29.00",
                        lowPricePerJin = "19.90",
                        salePricePerJin = "24.45",
                        manualReason = "合成范围报价校验，不代表真实客户数据"
                    )
                )
                val approved = repository.approve(edited.draft.id, ImportRules.digest(edited.draft))
                ImportRepository(context).use { reopened ->
                    val persisted = checkNotNull(reopened.entry(approved.draft.id))
                    check(persisted == approved && persisted.draft.source == original.draft.source)
                    // isCurrentApproval must hold after reopening, so the stored snapshot and
                    // digest still match the current rules.
                    check(persisted.draft.sourceCity == "上海市" && ImportRules.isCurrentApproval(persisted))
                    check(
                        ImportRules.targetPrices(persisted.draft).let {
                            it.highPricePerJin == "29.00"
                                && it.lowPricePerJin == "19.90"
                                && it.salePricePerJin == "24.45"
                        }
                    )
                }
                val claimed = checkNotNull(repository.beginSubmit(approved.draft.id, approved.approvedDigest))
                // The claim carries the approved snapshot. The three prices must appear in it as
                // the exact strings that were entered.
                val snapshot = JSONObject(claimed.approvedJson)
                check(
                    snapshot.getString("highPricePerJin") == "29.00"
                        && snapshot.getString("lowPricePerJin") == "19.90"
                        && snapshot.getString("salePricePerJin") == "24.45"
                )
                repository.finish(
                    claimed.draft.id,
                    ImportStatus.FAILED,
                    "合成测试未发送",
                    "无网络",
                    claimed.attempts
                )
            }

            test("旧规则快照可回读且不会自动重新解释城市或自动提交") {
                val approved = ready(repository, row(16))
                // Builds a snapshot in an older rule format: ruleVersion changes, city holds a
                // literal value, and the four newer fields are removed.
                val legacy = JSONObject(approved.approvedJson)
                legacy.put("ruleVersion", "phone-import-v1")
                legacy.put("city", "原城市字段字面值")
                listOf(
                    "sourceCity",
                    "highPricePerJin",
                    "lowPricePerJin",
                    "salePricePerJin"
                ).forEach { legacy.remove(it) }
                val legacyJson = legacy.toString()
                context.openOrCreateDatabase(DATABASE_NAME, 0, null).use { database ->
                    database.execSQL(
                        "UPDATE import_entries SET draft_json=?,approved_json=?,approved_digest=? WHERE id=?",
                        arrayOf(legacyJson, legacyJson, "synthetic-v1-digest", approved.draft.id)
                    )
                }
                ImportRepository(context).use { reopened ->
                    val persisted = checkNotNull(reopened.entry(approved.draft.id))
                    // The old city value is read as-is rather than moved into sourceCity, and the
                    // sale price falls back to pricePerJin.
                    check(persisted.draft.city == "原城市字段字面值" && persisted.draft.sourceCity.isBlank())
                    check(ImportRules.targetPrices(persisted.draft).salePricePerJin == persisted.draft.pricePerJin)
                    // A stored approval from the older rules is not current, so it cannot be
                    // claimed and the entry reads back as DRAFT.
                    check(!ImportRules.isCurrentApproval(persisted) && reopened.beginSubmit(persisted.draft.id) == null)
                    check(reopened.entry(persisted.draft.id)?.status == ImportStatus.DRAFT)
                }
                context.openOrCreateDatabase(DATABASE_NAME, 0, null).use {
                    // Reading must not rewrite the row: the stored draft_json must still match the
                    // injected text character for character.
                    it.rawQuery(
                        "SELECT draft_json FROM import_entries WHERE id=?",
                        arrayOf(approved.draft.id)
                    ).use { cursor ->
                        check(cursor.moveToFirst() && cursor.getString(0) == legacyJson)
                    }
                }
            }

            test("整表确认一次批准所有精确预览快照") {
                // Saving after ready clears each approval, so both entries are back in DRAFT
                // before the whole-table approval.
                val entries = listOf(17L, 18L).map { id ->
                    repository.save(ready(repository, row(id)).draft)
                }
                val snapshot = entries.map { it.draft.id to ImportRules.digest(it.draft) }
                // Takes (id, digest) pairs from a preview and approves them all in one call.
                val approved = repository.approvePlan(snapshot)
                check(approved.size == 2 && approved.all(ImportRules::isCurrentApproval))
                // Results come back in the order of the pairs, each carrying its preview digest as
                // the approved digest. The single distinct approvedAt shows one shared approval
                // time.
                check(approved.map { it.draft.id to it.approvedDigest } == snapshot)
                check(approved.map { it.draft.source } == entries.map { it.draft.source })
                check(approved.map { it.approvedAt }.distinct().size == 1)
            }

            test("整表包含过期或无效预览时事务全部拒绝且不部分批准") {
                val entries = listOf(19L, 20L).map { id ->
                    repository.save(ready(repository, row(id)).draft)
                }
                val expected = entries.map { it.draft.id to ImportRules.digest(it.draft) }
                // Editing the second entry after its digest was taken makes that digest stale.
                val edited = repository.save(
                    entries.last().draft.copy(partnerName = "合成修改档案")
                )
                val beforeStale = listOf(checkNotNull(repository.entry(entries.first().draft.id)), edited)
                // One stale pair must reject the whole plan; the first entry, whose digest still
                // matched, must not be approved on its own.
                expectRejected { repository.approvePlan(expected) }
                check(beforeStale.map { repository.entry(it.draft.id) } == beforeStale)

                // Clearing the price with a fresh digest tests rejection on content, not on a
                // stale digest.
                val invalid = repository.save(edited.draft.copy(pricePerJin = ""))
                val beforeInvalid = listOf(beforeStale.first(), invalid)
                expectRejected {
                    repository.approvePlan(
                        beforeInvalid.map { it.draft.id to ImportRules.digest(it.draft) }
                    )
                }
                check(beforeInvalid.map { repository.entry(it.draft.id) } == beforeInvalid)
                expectRejected {
                    // The same pair listed twice must also be rejected, again without changing any
                    // entry.
                    repository.approvePlan(listOf(expected.first(), expected.first()))
                }
                check(beforeInvalid.map { repository.entry(it.draft.id) } == beforeInvalid)
            }

            test("迟到自动填充不能覆盖另一实例刚保存的人工修改") {
                val entry = repository.save(ready(repository, row(21)).draft)
                ImportRepository(context).use { manualRepository ->
                    val manual = manualRepository.save(
                        entry.draft.copy(partnerName = "合成人工新商户"),
                        expectedDigest = ImportRules.digest(entry.draft)
                    )
                    expectRejected {
                        // A late save quoting the same old digest must fail, since the manual save
                        // changed the stored digest.
                        repository.save(
                            entry.draft.copy(partnerName = "合成旧查询结果"),
                            expectedDigest = ImportRules.digest(entry.draft)
                        )
                    }
                    // Both instances must read the manual edit from storage, with the late save
                    // leaving no trace.
                    check(
                        repository.entry(entry.draft.id) == manual &&
                            manualRepository.entry(entry.draft.id) == manual
                    )
                }
            }
        } finally {
            repository.close()
        }

        // 15 is the number of test calls above; adding or removing a check without updating it
        // makes every run report failed.
        val success = failed == 0 && passed == 15
        return baseReport()
            .put("status", if (success) "success" else "failed")
            .put("total", passed + failed)
            .put("passed", passed)
            .put("failed", failed)
            .put("checks", checks)
    }

    /**
     * Turns a row into an approved entry. It fills every target field with fixed synthetic values,
     * saves, and approves using the digest of exactly what was saved.
     */
    private fun ready(repository: ImportRepository, row: ProductRow): ImportEntry {
        val draft = repository.draftFor(row)
        val completed = draft.draft.copy(
            category = 0,
            priceType = 4,
            varietyId = "17",
            varietyName = "合成测试桂味",
            pricePerJin = "29",
            partnerName = "合成测试商户（无真实身份）",
            city = "合成测试城市",
            priceDate = "2026-10-03"
        )
        val saved = repository.save(completed)
        // Using the saved draft's digest, not the local copy's, makes the approval match what is
        // stored.
        return repository.approve(saved.draft.id, ImportRules.digest(saved.draft))
    }

    /**
     * All fixture rows share runId and product; only id tells them apart.
     */
    private fun row(id: Long): ProductRow {
        // Every product field is fixed; test four builds its changed-source row by copying this
        // product with a different price.
        val product = ProductCandidate(
            name = "合成测试品牌 桂味荔枝 800g/包",
            productName = "桂味",
            spec = "800g/包",
            price = BigDecimal("11.90"),
            priceType = "普通售价",
            priceUnit = "/包",
            evidence = "合成测试证据：桂味荔枝，整包800g，11.90元/包；不代表客户报价",
            brand = "合成测试品牌",
            variety = "桂味荔枝",
            netWeightG = BigDecimal("800"),
            priceObservedAt = "2026-10-02T17:00:00Z",
            platform = "合成测试平台"
        )
        return ProductRow(
            id = id,
            runId = "synthetic-ledger-fixtures",
            point = "合成测试配送点",
            capturedAt = "2026-10-03T02:00:00+08:00",
            product = product
        )
    }

    /**
     * Passes only when block throws IllegalArgumentException or IllegalStateException, as require
     * and check do. Any other exception escapes and fails the check with its own error.
     */
    private fun expectRejected(block: () -> Unit) {
        val rejected = try {
            block()
            false
        } catch (error: IllegalArgumentException) {
            true
        } catch (error: IllegalStateException) {
            true
        }
        // This check sits outside the try, so its own IllegalStateException is not caught by the
        // handlers above.
        check(rejected) { "预期被规则或事务拒绝，但操作成功" }
    }

    /**
     * Holds the fixed fields and zeroed counts shared by the normal report and the timeout or
     * failure fallback; callers overwrite status and counts.
     */
    private fun baseReport(): JSONObject = JSONObject()
        .put("diagnostic_type", "isolated-native-import-ledger")
        .put("runtime", "android-main-debug-apk")
        .put("started_at", OffsetDateTime.now().toString())
        .put("synthetic_fixtures", true)
        .put("network_used", false)
        .put("ui_used", false)
        .put("real_collection_database_touched", false)
        .put("real_import_database_touched", false)
        .put("real_process_kill_verified", false)
        .put(
            "recovery_scope",
            "模拟旧submission_owner字段及同进程页面owner弃置，不代表真实进程终止验收"
        )
        .put("timeout_seconds", 45)
        .put("total", 0)
        .put("passed", 0)
        .put("failed", 0)
        .put("checks", JSONArray())

    /**
     * Wraps the target context so that opening, locating and deleting databases all stay inside
     * the isolated directory and the one allowed name.
     */
    private class IsolatedDatabaseContext(
        base: Context,
        private val directory: File
    ) : ContextWrapper(base) {
        init {
            // Compares canonical paths with a trailing separator, so the cache directory itself, a
            // sibling whose name only starts with the same text, and a path climbing out through
            // symlinks or dots all fail.
            check(directory.canonicalPath.startsWith(base.cacheDir.canonicalPath + File.separator)) {
                "测试目录必须位于缓存目录内"
            }
            check(directory.isDirectory || directory.mkdirs()) { "无法创建隔离测试目录" }
        }

        // Returns the wrapper rather than the real application context, so code that calls
        // applicationContext on it still goes through these overrides.
        override fun getApplicationContext(): Context = this

        override fun getDatabasePath(name: String): File {
            // Any other database name is refused with IllegalArgumentException before a path is
            // built.
            require(name == DATABASE_NAME) { "只允许隔离测试录入库，禁止访问采集库或其他数据库" }
            val target = File(directory, name).canonicalFile
            // Checks the resolved canonical file again, in case the name resolves outside the
            // directory.
            check(target.parentFile == directory.canonicalFile) { "数据库路径超出隔离目录" }
            return target
        }

        // The mode argument is ignored; the file is always opened at the isolated path.
        override fun openOrCreateDatabase(
            name: String,
            mode: Int,
            factory: SQLiteDatabase.CursorFactory?
        ): SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory)

        override fun openOrCreateDatabase(
            name: String,
            mode: Int,
            factory: SQLiteDatabase.CursorFactory?,
            errorHandler: DatabaseErrorHandler?
        ): SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(
            getDatabasePath(name).absolutePath,
            factory,
            errorHandler
        )

        // Always throws IllegalStateException, so no database can be deleted through this context.
        override fun deleteDatabase(name: String): Boolean =
            error("隔离账本诊断不执行数据库删除")
    }

    private companion object {
        /**
         * The only database name getDatabasePath accepts; the raw SQL checks open the same file
         * through it.
         */
        const val DATABASE_NAME = "lychee_system_import.db"
    }
}
