/*
 * Keeps a SQLite ledger that takes each collected product row through draft, approval, submission
 * and outcome, with a table of submission attempts and a table of manual verifications. Every
 * write runs in one transaction that normally refuses to start once the instance's owner token has
 * left the process-wide set. The expected order is draftFor, then save as needed, then approve or
 * approvePlan, then beginSubmit to claim an attempt and finish to record its result.
 * recoverInterrupted, recoverRejectedResponses and resolveUnknown settle attempts whose outcome
 * was lost. Conditional updates keyed on status, attempt count and digest keep a stale caller from
 * overwriting newer state.
 */
package com.teldavo.lychee.integration

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.teldavo.lychee.model.ProductRow
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ImportRepository(context: Context) : AutoCloseable {
    /**
     * Uses the application context so the helper does not keep the caller's context alive.
     */
    private val helper = Store(context.applicationContext)
    /**
     * The token is registered when the instance is built. recoverInterrupted treats any SUBMITTING
     * row whose owner is not in the set as orphaned.
     */
    private val submissionOwner = UUID.randomUUID().toString().also(activeSubmissionOwners::add)

    /**
     * Calling this twice is harmless. Afterwards every transaction without allowReleased throws,
     * and beginSubmit returns null.
     */
    fun releaseSubmissionOwner() { activeSubmissionOwners.remove(submissionOwner) }

    @Synchronized
    fun draftFor(row: ProductRow): ImportEntry = transaction { db ->
        readBySource(db, row.runId, row.id)?.let { existing ->
            if (existing.draft.source == ImportSource.from(row)) return@transaction existing
            // The source changed while the entry is still editable. The draft is rebuilt from the
            // row under the same id, and any approval is wiped so that an approval given against
            // the old evidence cannot be submitted.
            if (existing.status in editableStatuses) {
                val replacement = ImportRules.initial(row).copy(id = existing.draft.id)
                update(db, existing.draft.id, ContentValues().apply {
                    // The draft column holds ImportRules.approvedJson output, which parseDraft
                    // reads back. That output must therefore carry "id", "source", "sourceRunId"
                    // and "sourceProductId".
                    put("draft_json", ImportRules.approvedJson(replacement)); put("status", ImportStatus.DRAFT.name)
                    put("approved_digest", ""); put("approved_json", ""); put("approved_at", "")
                    put("last_message", "源报价或证据已改变，原批准失效；请重新确认全部目标字段")
                    put("last_evidence", ""); put("updated_at", now())
                })
            } else {
                // For SUBMITTING, SUCCESS and UNKNOWN, the draft, status and approval stay as they
                // are. Only the message changes, so the submitted snapshot is kept.
                update(db, existing.draft.id, ContentValues().apply {
                    put("last_message", "源采集记录已改变；本条保留已提交历史快照，请人工核验，不能自动重复录入")
                    put("updated_at", now())
                })
            }
            return@transaction requireEntry(db, existing.draft.id)
        }
        val draft = ImportRules.initial(row); val timestamp = now()
        // CONFLICT_IGNORE drops the insert silently if the id or the source pair already exists.
        // If the id collides with an entry for a different source, readBySource finds nothing and
        // the error below fires.
        db.insertWithOnConflict("import_entries", null, ContentValues().apply {
            put("id", draft.id); put("source_run_id", row.runId); put("source_product_id", row.id)
            put("draft_json", ImportRules.approvedJson(draft)); put("status", ImportStatus.DRAFT.name)
            put("created_at", timestamp); put("updated_at", timestamp)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        readBySource(db, row.runId, row.id) ?: error("无法创建录入草稿")
    }

    @Synchronized
    fun save(
        draft: ImportDraft,
        message: String = "已修改，请重新预览并确认录入",
        expectedDigest: String? = null,
    ): ImportEntry = transaction { db ->
        val current = requireEntry(db, draft.id)
        check(current.status in editableStatuses) { "该记录正在提交、已经成功或结果未知，请先核验结果" }
        // Optimistic check against the stored draft. A mismatch throws a dedicated exception so
        // callers can tell a stale preview apart from other failures.
        if (expectedDigest != null && ImportRules.digest(current.draft) != expectedDigest) {
            throw ImportPreviewChangedException()
        }
        // Source fields are compared as a whole, so an edit may change only the target-side
        // fields.
        require(current.draft.source == draft.source) {
            "原采集证据不可改写；人工修正请填写目标价格和核实依据"
        }
        update(db, draft.id, ContentValues().apply {
            put("draft_json", ImportRules.approvedJson(draft)); put("status", ImportStatus.DRAFT.name)
            put("approved_digest", ""); put("approved_json", ""); put("approved_at", "")
            // The message is capped at 1,000 characters. submission_owner is cleared along with
            // the approval.
            put("submission_owner", ""); put("last_message", message.take(1_000))
            put("last_evidence", ""); put("updated_at", now())
        })
        requireEntry(db, draft.id)
    }

    @Synchronized
    fun approve(
        id: String,
        expectedDigest: String? = null,
    ): ImportEntry = transaction { db ->
        val current = requireEntry(db, id)
        check(current.status in editableStatuses) { "该记录不能再次批准，请先核验已提交结果" }
        // Unlike save, a stale digest here raises a plain IllegalStateException.
        if (expectedDigest != null && ImportRules.digest(current.draft) != expectedDigest) {
            error("草稿在预览后已改变，请重新打开预览再批准")
        }
        // Each message from validate becomes one line of the IllegalArgumentException text. With
        // no errors, approval goes ahead.
        val errors = ImportRules.validate(current.draft); require(errors.isEmpty()) { errors.joinToString("\n") }
        val approvedJson = ImportRules.approvedJson(current.draft); val timestamp = now()
        update(db, id, ContentValues().apply {
            // beginSubmit later recomputes both digest and JSON from the draft and compares them
            // with these stored values.
            put("approved_json", approvedJson); put("approved_digest", ImportRules.digest(current.draft))
            put("approved_at", timestamp); put("status", ImportStatus.APPROVED.name)
            put("last_message", "人工批准已保存，待确认系统登录后提交"); put("last_evidence", "")
            put("updated_at", timestamp)
        })
        requireEntry(db, id)
    }

    @Synchronized
    fun entry(id: String): ImportEntry? = readById(helper.readableDatabase, id)

    @Synchronized
    fun approvePlan(expected: List<Pair<String, String>>): List<ImportEntry> = transaction { db ->
        val ids = expected.map { it.first }
        // Duplicates are rejected by id. For example, [("a","d1"),("a","d2")] has 1 distinct id
        // against 2 pairs, so it fails.
        require(ids.isNotEmpty() && ids.distinct().size == expected.size) { "录入计划为空或包含重复记录" }
        val approved = expected.map { (id, digest) ->
            val entry = requireEntry(db, id)
            check(entry.status in editableStatuses) { "记录已提交或正在处理，请重新查看预览" }
            // The digest is recomputed from the stored draft and compared with the one shown in
            // the plan's preview.
            check(ImportRules.digest(entry.draft) == digest) { "预览后内容已改变，请重新查看填充结果" }
            val errors = ImportRules.validate(entry.draft)
            require(errors.isEmpty()) { errors.joinToString("；") }
            entry
        }
        // One timestamp is shared by every entry approved in this plan.
        val timestamp = now()
        approved.forEach { entry ->
            update(db, entry.draft.id, ContentValues().apply {
                put("approved_json", ImportRules.approvedJson(entry.draft))
                put("approved_digest", ImportRules.digest(entry.draft))
                put("approved_at", timestamp); put("status", ImportStatus.APPROVED.name)
                put("last_message", "整表预览已确认，待检查登录后录入")
                put("last_evidence", ""); put("updated_at", timestamp)
            })
        }
        approved.map { requireEntry(db, it.draft.id) }
    }

    @Synchronized
    fun entries(runId: String? = null): List<ImportEntry> {
        // A null runId passes no selection, which lists every entry.
        val query = helper.readableDatabase.query(
            "import_entries", null, runId?.let { "source_run_id=?" }, runId?.let { arrayOf(it) },
            null, null, "created_at ASC, source_product_id ASC",
        )
        return query.use { cursor -> buildList { while (cursor.moveToNext()) add(readEntry(cursor)) } }
    }

    @Synchronized
    fun beginSubmit(
        id: String,
        expectedDigest: String? = null,
    ): ImportEntry? =
        transaction(allowReleased = true) { db ->
            if (submissionOwner !in activeSubmissionOwners) return@transaction null
            val current = readById(db, id) ?: return@transaction null
            // Only APPROVED or FAILED entries may start an attempt, so a failed attempt can be
            // retried under the same approval. expectedDigest is compared with the approved
            // digest, not with the draft.
            if (
                current.status !in setOf(ImportStatus.APPROVED, ImportStatus.FAILED) ||
                (expectedDigest != null && current.approvedDigest != expectedDigest)
            ) {
                return@transaction null
            }
            val digest = ImportRules.digest(current.draft)
            val approvedJson = ImportRules.approvedJson(current.draft)
            // The draft has changed since approval, by edit or by a change in what ImportRules
            // produces. The approval is revoked.
            if (
                ImportRules.validate(current.draft).isNotEmpty() ||
                current.approvedDigest != digest ||
                current.approvedJson != approvedJson ||
                current.approvedAt.isBlank()
            ) {
                // This revert is committed even though null is returned, because the block ends
                // normally.
                update(db, id, ContentValues().apply {
                    put("status", ImportStatus.DRAFT.name)
                    put("approved_digest", "")
                    put("approved_json", "")
                    put("approved_at", "")
                    put("last_message", "内容或映射规则已改变，请重新预览并批准")
                    put("updated_at", now())
                })
                return@transaction null
            }
            // addExact throws on Int overflow instead of wrapping to a negative count, which the
            // table's CHECK would reject.
            val attemptNumber = Math.addExact(current.attempts, 1)
            val started = now()
            // Compare-and-set on status, attempt count and digest. If another writer moved the row
            // first, changed is 0 and no attempt row is written.
            val changed = db.update("import_entries", ContentValues().apply {
                put("status", ImportStatus.SUBMITTING.name)
                put("attempt_count", attemptNumber)
                put("submission_owner", submissionOwner)
                put("last_message", "正在提交已批准快照")
                put("last_evidence", "")
                put("updated_at", started)
            }, "id=? AND status=? AND attempt_count=? AND approved_digest=?",
                arrayOf(id, current.status.name, current.attempts.toString(), digest),
            )
            if (changed != 1) return@transaction null
            // The (entry_id, attempt_number) primary key stops two attempt rows from sharing a
            // number. The idempotency key is the same across retries of one approval, for example
            // "e1:abc" for attempts 1 and 2.
            db.insertOrThrow("import_attempts", null, ContentValues().apply {
                put("entry_id", id); put("attempt_number", attemptNumber)
                put("idempotency_key", "$id:$digest"); put("approved_digest", digest)
                put("approved_json", approvedJson); put("started_at", started)
                put("status", ImportStatus.SUBMITTING.name)
            })
            // The owning page may have been closed while the attempt was being recorded.
            if (submissionOwner !in activeSubmissionOwners) {
                // The entry and its attempt both become UNKNOWN, not APPROVED, so later sending
                // needs a person to verify and approve again.
                val message = "提交所属页面已关闭，未发送本次请求；请人工核验后再审批"
                update(db, id, ContentValues().apply {
                    put("status", ImportStatus.UNKNOWN.name); put("submission_owner", "")
                    put("last_message", message); put("updated_at", now())
                })
                db.update("import_attempts", ContentValues().apply {
                    put("status", ImportStatus.UNKNOWN.name); put("finished_at", now())
                    put("message", message)
                }, "entry_id=? AND attempt_number=?", arrayOf(id, attemptNumber.toString()))
                return@transaction null
            }
            // The returned attempts value is the number callers must pass to finish as
            // expectedAttempt.
            requireEntry(db, id)
        }

    @Synchronized
    fun finish(
        id: String,
        outcome: ImportStatus,
        message: String,
        evidence: String = "",
        expectedAttempt: Int,
    ): ImportEntry = transaction(allowReleased = true) { db ->
        require(outcome in resultStatuses) { "提交结果必须是成功、明确失败或结果未知" }
        // SUCCESS is only accepted with non-blank evidence. FAILED and UNKNOWN may have none.
        require(outcome != ImportStatus.SUCCESS || evidence.isNotBlank()) { "必须保存明确成功回执或回查证据" }
        val current = requireEntry(db, id)
        // A receipt from an earlier attempt is refused. For example, with attempts=2,
        // expectedAttempt=1 fails this check.
        check(
            current.status == ImportStatus.SUBMITTING &&
                current.attempts == expectedAttempt && expectedAttempt > 0,
        ) { "提交回执已过期或记录不在提交中，不能覆盖账本" }
        val timestamp = now()
        // Message and evidence are capped at 2,000 and 12,000 characters, and both tables store
        // the same capped text.
        val safeMessage = message.take(2_000); val safeEvidence = evidence.take(12_000)
        val updated = db.update("import_entries", ContentValues().apply {
            put("status", outcome.name); put("submission_owner", "")
            put("last_message", safeMessage); put("last_evidence", safeEvidence)
            put("updated_at", timestamp)
        }, "id=? AND status=? AND attempt_count=?",
            arrayOf(id, ImportStatus.SUBMITTING.name, expectedAttempt.toString()),
        )
        // Repeats the check at the SQL level against a concurrent writer.
        check(updated == 1) { "提交状态已改变" }
        val attemptUpdated = db.update("import_attempts", ContentValues().apply {
            put("status", outcome.name); put("finished_at", timestamp)
            put("message", safeMessage); put("evidence", safeEvidence)
        }, "entry_id=? AND attempt_number=? AND status=?",
            arrayOf(id, expectedAttempt.toString(), ImportStatus.SUBMITTING.name),
        )
        // Both rows must move together. A failure here throws and rolls back the entry update
        // above.
        check(attemptUpdated == 1) { "提交尝试账本缺失或已结束" }
        requireEntry(db, id)
    }

    @Synchronized
    fun recoverInterrupted(): Int = transaction { db ->
        val orphaned = db.query(
            "import_entries", arrayOf("id", "attempt_count", "submission_owner"), "status=?",
            arrayOf(ImportStatus.SUBMITTING.name), null, null, null,
        ).use { cursor -> buildList { while (cursor.moveToNext()) if (cursor.getString(2) !in activeSubmissionOwners) add(cursor.getString(0) to cursor.getInt(1)) } }
        val timestamp = now()
        val message = "上次提交的进程或页面已退出，保存结果未知；请到管理系统后台核验，禁止自动重试"
        orphaned.forEach { (id, attempt) ->
            update(db, id, ContentValues().apply {
                put("status", ImportStatus.UNKNOWN.name); put("submission_owner", "")
                put("last_message", message); put("updated_at", timestamp)
            })
            // This attempt update is not checked, so an attempt row that is no longer SUBMITTING
            // is left alone.
            db.update("import_attempts", ContentValues().apply {
                put("status", ImportStatus.UNKNOWN.name); put("finished_at", timestamp)
                put("message", message)
            }, "entry_id=? AND attempt_number=? AND status=?",
                arrayOf(id, attempt.toString(), ImportStatus.SUBMITTING.name),
            )
        }
        orphaned.size
    }

    @Synchronized
    fun recoverRejectedResponses(): Int = transaction { db ->
        val unknown = db.query(
            "import_entries", null, "status=?", arrayOf(ImportStatus.UNKNOWN.name), null, null, null,
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(readEntry(cursor)) } }
        var recovered = 0
        unknown.forEach { entry ->
            val attempt = db.query(
                "import_attempts", null, "entry_id=? AND attempt_number=?",
                arrayOf(entry.draft.id, entry.attempts.toString()), null, null, null, "1",
            ).use { cursor ->
                if (!cursor.moveToFirst()) return@forEach
                ImportAttempt(
                    entryId = cursor.text("entry_id"), number = cursor.number("attempt_number"),
                    idempotencyKey = cursor.text("idempotency_key"),
                    approvedDigest = cursor.text("approved_digest"),
                    approvedJson = cursor.text("approved_json"), startedAt = cursor.text("started_at"),
                    finishedAt = cursor.text("finished_at"),
                    status = ImportStatus.valueOf(cursor.text("status")),
                    message = cursor.text("message"), evidence = cursor.text("evidence"),
                )
            }
            if (!ImportReceiptRules.sameUnknownAttempt(entry, attempt)) return@forEach
            // Evidence that is not a JSON object, or has no "receipt" object, is skipped rather
            // than treated as an error.
            val original = runCatching { JSONObject(attempt.evidence) }.getOrNull() ?: return@forEach
            val receipt = original.optJSONObject("receipt") ?: return@forEach
            // originalValue passes raw JSON values, so rejectedMessage sees the original types. A
            // null result means "not a clear rejection", and the entry stays UNKNOWN.
            val rejection = ImportReceiptRules.rejectedMessage(
                ImportReceiptRules.SaveResponse(
                    phase = original.optString("phase"),
                    saveRequestInvoked = original.originalValue("saveRequestInvoked"),
                    httpStatus = original.originalValue("httpStatus"),
                    responseUrl = original.optString("responseUrl"),
                    status = receipt.originalValue("status"),
                    message = receipt.originalValue("message"),
                    success = receipt.originalValue("success"),
                ),
            ) ?: return@forEach
            val timestamp = now()
            // The original response is wrapped unchanged inside the new evidence. The attempt row
            // itself keeps its UNKNOWN status.
            val evidence = JSONObject()
                .put("kind", "server-rejection-reclassified")
                .put("attemptNumber", attempt.number)
                .put("originalResponse", original).toString()
            // The approval columns stay as they are, so the FAILED entry can be resubmitted
            // through beginSubmit.
            val changed = db.update("import_entries", ContentValues().apply {
                put("status", ImportStatus.FAILED.name); put("submission_owner", "")
                put("last_message", rejection); put("updated_at", timestamp)
            }, "id=? AND status=? AND attempt_count=? AND approved_digest=? AND approved_json=?",
                arrayOf(entry.draft.id, ImportStatus.UNKNOWN.name, attempt.number.toString(),
                    entry.approvedDigest, entry.approvedJson),
            )
            // A mismatch throws and rolls back every reclassification made so far in this call,
            // not just this entry.
            check(changed == 1) { "待恢复的保存回执已改变" }
            // The verification row has confirmed_saved 0, the same record resolveUnknown writes
            // for a manual "not saved".
            db.insertOrThrow("import_verifications", null, ContentValues().apply {
                put("entry_id", entry.draft.id); put("approved_digest", entry.approvedDigest)
                put("confirmed_saved", 0); put("evidence", evidence)
                put("verified_at", timestamp)
            })
            recovered += 1
        }
        recovered
    }

    private fun JSONObject.originalValue(key: String): Any? =
        opt(key).takeUnless { it == JSONObject.NULL }

    @Synchronized
    fun resolveUnknown(id: String, saved: Boolean, evidence: String, expectedDigest: String): ImportEntry = transaction { db ->
        val verificationEvidence = evidence.trim()
        // Blankness is judged after trimming, but the 2,000 limit counts the untrimmed text.
        // Control characters other than newline and tab are refused. For example, "  \n" trims to
        // blank and is rejected.
        require(
            verificationEvidence.isNotBlank() && evidence.length <= 2_000 &&
                evidence.none { it.isISOControl() && it != '\n' && it != '\t' },
        ) { "请填写有效人工核验证据（记录 ID、查询条件等），最多 2000 字" }
        val current = requireEntry(db, id)
        // The digest must match the one the verification page showed, so a decision cannot land on
        // a different snapshot.
        check(
            current.status == ImportStatus.UNKNOWN &&
                current.approvedDigest.isNotBlank() &&
                current.approvedDigest == expectedDigest,
        ) { "记录不再是本次待核验快照，请重新打开核验页面" }
        val timestamp = now()
        // The verification row is appended before the status change, and both are committed
        // together.
        db.insertOrThrow("import_verifications", null, ContentValues().apply {
            put("entry_id", id); put("approved_digest", current.approvedDigest)
            put("confirmed_saved", if (saved) 1 else 0); put("evidence", verificationEvidence)
            put("verified_at", timestamp)
        })
        update(db, id, ContentValues().apply {
            put("status", if (saved) ImportStatus.SUCCESS.name else ImportStatus.DRAFT.name)
            put("submission_owner", ""); put("last_evidence", verificationEvidence)
            put("updated_at", timestamp)
            put("last_message", if (saved) "人工核验确认已保存" else "人工核验确认未保存，需重新审批后录入")
            // "Not saved" clears the approval, so the entry must be approved again before
            // beginSubmit accepts it. "Saved" keeps the approved snapshot.
            if (!saved) { put("approved_digest", ""); put("approved_json", ""); put("approved_at", "") }
        })
        requireEntry(db, id)
    }

    @Synchronized
    fun attempts(id: String): List<ImportAttempt> = helper.readableDatabase.query(
        "import_attempts", null, "entry_id=?", arrayOf(id), null, null, "attempt_number ASC",
    ).use { cursor -> buildList {
        while (cursor.moveToNext()) add(ImportAttempt(
            entryId = cursor.text("entry_id"), number = cursor.number("attempt_number"),
            idempotencyKey = cursor.text("idempotency_key"), approvedDigest = cursor.text("approved_digest"),
            approvedJson = cursor.text("approved_json"), startedAt = cursor.text("started_at"),
            finishedAt = cursor.text("finished_at"), status = ImportStatus.valueOf(cursor.text("status")),
            message = cursor.text("message"), evidence = cursor.text("evidence"),
        ))
    } }

    /**
     * The token is released first, so an instance whose helper is closing no longer counts as an
     * active owner.
     */
    @Synchronized override fun close() { releaseSubmissionOwner(); helper.close() }
    private fun <T> transaction(allowReleased: Boolean = false, block: (SQLiteDatabase) -> T): T {
        // Each call opens its own transaction on the helper's writable database.
        val db = helper.writableDatabase; db.beginTransaction()
        try {
            // This check is inside try, so endTransaction still runs when it throws.
            check(allowReleased || submissionOwner in activeSubmissionOwners) { "录入页面已退出，请重新打开" }
            // Only a normal return marks success. Any exception from the block rolls back
            // everything it wrote.
            val result = block(db); db.setTransactionSuccessful(); return result
        } finally { db.endTransaction() }
    }
    private fun update(db: SQLiteDatabase, id: String, values: ContentValues) {
        // Exactly one row must change. A missing id throws and rolls back the surrounding
        // transaction.
        check(db.update("import_entries", values, "id=?", arrayOf(id)) == 1) { "录入草稿不存在" }
    }
    private fun requireEntry(db: SQLiteDatabase, id: String) = readById(db, id) ?: error("录入草稿不存在")

    private fun readById(db: SQLiteDatabase, id: String): ImportEntry? =
        db.query("import_entries", null, "id=?", arrayOf(id), null, null, null, "1")
            .use { cursor -> if (cursor.moveToFirst()) readEntry(cursor) else null }

    private fun readBySource(
        db: SQLiteDatabase,
        runId: String,
        productId: Long,
    ): ImportEntry? = db.query(
        "import_entries", null, "source_run_id=? AND source_product_id=?",
        arrayOf(runId, productId.toString()), null, null, null, "1",
    ).use { cursor -> if (cursor.moveToFirst()) readEntry(cursor) else null }

    /**
     * valueOf throws if the stored status name has no matching ImportStatus constant.
     */
    private fun readEntry(cursor: Cursor) = ImportEntry(
        draft = parseDraft(cursor.text("draft_json")),
        status = ImportStatus.valueOf(cursor.text("status")),
        approvedDigest = cursor.text("approved_digest"),
        approvedAt = cursor.text("approved_at"), attempts = cursor.number("attempt_count"),
        lastMessage = cursor.text("last_message"), lastEvidence = cursor.text("last_evidence"),
        approvedJson = cursor.text("approved_json"),
    )
    private fun parseDraft(text: String): ImportDraft {
        // id, sourceRunId and sourceProductId are required and throw JSONException when absent.
        // Every other string field defaults to "" through optString.
        val root = JSONObject(text); val source = root.getJSONObject("source")
        return ImportDraft(root.getString("id"), ImportSource(
            source.getString("sourceRunId"), source.getLong("sourceProductId"),
            source.optString("brand"), source.optString("productName"), source.optString("variety"),
            source.optString("platform"), source.optString("point"), source.optString("origin"),
            source.optString("sourcePrice"), source.optString("sourceUnit"),
            source.optString("netWeightG"), source.optString("priceObservedAt"),
            source.optString("capturedAt"), source.optString("evidence"),
            source.optString("spec"), source.optString("sourcePriceType"),
            source.optString("originalTitle"), source.optString("varietyStatus"),
            source.optString("detailStatus"), source.optString("sourceReason"),
        ), category = if (root.isNull("category")) null else root.getInt("category"),
            priceType = if (root.isNull("priceType")) null else root.getInt("priceType"),
            varietyId = root.optString("varietyId"), varietyName = root.optString("varietyName"),
            partnerId = root.optString("partnerId"), partnerName = root.optString("partnerName"),
            city = root.optString("city"), priceDate = root.optString("priceDate"),
            pricePerJin = root.optString("pricePerJin"), manualReason = root.optString("manualReason"),
            sourceCity = root.optString("sourceCity"), highPricePerJin = root.optString("highPricePerJin"),
            lowPricePerJin = root.optString("lowPricePerJin"), salePricePerJin = root.optString("salePricePerJin"),
        )
    }
    /**
     * SQL NULL becomes "". getColumnIndexOrThrow fails if the column is missing from the
     * projection.
     */
    private fun Cursor.text(name: String) = getString(getColumnIndexOrThrow(name)).orEmpty()
    private fun Cursor.number(name: String) = getInt(getColumnIndexOrThrow(name))
    /**
     * Produces ISO-8601 text with the local offset, the format stored in every timestamp column.
     */
    private fun now() = OffsetDateTime.now().toString()
    private companion object {
        // Shared by all instances in the process and lost when the process ends. That loss is how
        // recoverInterrupted recognises owners from earlier processes.
        private val activeSubmissionOwners = ConcurrentHashMap.newKeySet<String>()
        // Only these statuses may be edited, approved or re-drafted from a new source.
        private val editableStatuses = setOf(
            ImportStatus.DRAFT, ImportStatus.APPROVED, ImportStatus.FAILED,
        )
        // The only outcomes finish accepts.
        private val resultStatuses = setOf(
            ImportStatus.SUCCESS, ImportStatus.FAILED, ImportStatus.UNKNOWN,
        )
    }

    private class Store(context: Context) : SQLiteOpenHelper(context, "lychee_system_import.db", null, 1) {
        /**
         * Foreign keys are enabled on each connection, so attempt and verification rows must
         * reference an existing entry.
         */
        override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }
        override fun onCreate(db: SQLiteDatabase) {
            // UNIQUE(source_run_id, source_product_id) gives each collected product at most one
            // entry, which draftFor relies on.
            db.execSQL("""CREATE TABLE import_entries (
                id TEXT PRIMARY KEY NOT NULL, source_run_id TEXT NOT NULL, source_product_id INTEGER NOT NULL,
                draft_json TEXT NOT NULL, status TEXT NOT NULL CHECK(status IN ('DRAFT','APPROVED','SUBMITTING','SUCCESS','FAILED','UNKNOWN')),
                approved_digest TEXT NOT NULL DEFAULT '', approved_json TEXT NOT NULL DEFAULT '', approved_at TEXT NOT NULL DEFAULT '',
                attempt_count INTEGER NOT NULL DEFAULT 0 CHECK(attempt_count>=0), submission_owner TEXT NOT NULL DEFAULT '',
                last_message TEXT NOT NULL DEFAULT '', last_evidence TEXT NOT NULL DEFAULT '', created_at TEXT NOT NULL, updated_at TEXT NOT NULL,
                UNIQUE(source_run_id,source_product_id))""")
            // Attempt rows are keyed by entry and number, matching attempt_count on the entry.
            db.execSQL("""CREATE TABLE import_attempts (
                entry_id TEXT NOT NULL REFERENCES import_entries(id), attempt_number INTEGER NOT NULL CHECK(attempt_number>0),
                idempotency_key TEXT NOT NULL, approved_digest TEXT NOT NULL, approved_json TEXT NOT NULL,
                started_at TEXT NOT NULL, finished_at TEXT NOT NULL DEFAULT '',
                status TEXT NOT NULL CHECK(status IN ('SUBMITTING','SUCCESS','FAILED','UNKNOWN')),
                message TEXT NOT NULL DEFAULT '', evidence TEXT NOT NULL DEFAULT '', PRIMARY KEY(entry_id,attempt_number))""")
            // Verifications have their own autoincrement id, so one entry can collect any number
            // of them.
            db.execSQL("""CREATE TABLE import_verifications (
                id INTEGER PRIMARY KEY AUTOINCREMENT, entry_id TEXT NOT NULL REFERENCES import_entries(id),
                approved_digest TEXT NOT NULL, confirmed_saved INTEGER NOT NULL CHECK(confirmed_saved IN (0,1)),
                evidence TEXT NOT NULL, verified_at TEXT NOT NULL)""")
            db.execSQL("CREATE INDEX import_entries_run ON import_entries(source_run_id,source_product_id)")
        }
        /**
         * Any version change makes opening fail instead of migrating, which leaves the existing
         * file as it is.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { error("录入账本版本升级尚未支持，保留原数据库") }
    }
}
