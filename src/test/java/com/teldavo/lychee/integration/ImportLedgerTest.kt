package com.teldavo.lychee.integration

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.teldavo.lychee.model.ProductCandidate
import com.teldavo.lychee.model.ProductRow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class ImportLedgerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A second ImportRepository on the same context sees the same stored entries.
     */
    private val repository = ImportRepository(context)

    @After
    fun close() = repository.close()

    private fun row(id: Long, product: ProductCandidate = ProductCandidate(
        "桂味荔枝 500g", "桂味", "500g", BigDecimal("19.90"), priceUnit = "份",
        priceObservedAt = "2026-10-02T17:00:00Z",
    )) = ProductRow(id, "run-1", "广州市天河店", "2026-10-03T02:00:00+08:00", product)

    /**
     * These fields bring the row's draft to zero validation errors, the state approval needs.
     */
    private fun complete(draft: ImportDraft) = draft.copy(
        category = 0, priceType = 4, varietyId = "17", varietyName = "桂味", partnerName = "爬虫测试-广州",
        priceDate = "2026-10-03", pricePerJin = "19.90",
    )

    private fun approved(id: Long): ImportEntry {
        val saved = repository.save(complete(repository.draftFor(row(id)).draft))
        // approve takes the digest of the draft as previewed and refuses it if the stored draft
        // differs.
        return repository.approve(saved.draft.id, ImportRules.digest(saved.draft))
    }

    private fun claimed(id: Long): ImportEntry = approved(id).let {
        // beginSubmit returns null when a claim is refused, and checkNotNull fails the test there.
        checkNotNull(repository.beginSubmit(it.draft.id, it.approvedDigest))
    }

    @Test
    fun productRowBecomesDraftThatIsApprovedOnlyOnceComplete() {
        val initial = repository.draftFor(row(1))
        assertEquals(ImportSource.from(row(1)), initial.draft.source)
        assertEquals(ImportStatus.DRAFT, initial.status)
        assertTrue(ImportRules.validate(initial.draft).isNotEmpty())
        // An incomplete draft is refused with IllegalArgumentException and left as it was.
        assertThrows(IllegalArgumentException::class.java) {
            repository.approve(initial.draft.id, ImportRules.digest(initial.draft))
        }
        // draftFor on the same row returns the existing entry, not a new one.
        assertEquals(initial, repository.draftFor(row(1)))

        val saved = repository.save(complete(initial.draft))
        assertEquals(emptyList<String>(), ImportRules.validate(saved.draft))
        val approved = repository.approve(saved.draft.id, ImportRules.digest(saved.draft))
        assertEquals(ImportStatus.APPROVED, approved.status)
        assertTrue(ImportRules.isCurrentApproval(approved))
        assertEquals(ImportRules.approvedJson(saved.draft), approved.approvedJson)
    }

    @Test
    fun approvalIsFencedByTheDigestOfWhatWasPreviewed() {
        val saved = repository.save(complete(repository.draftFor(row(2)).draft))
        val previewed = ImportRules.digest(saved.draft)
        val edited = repository.save(saved.draft.copy(varietyName = "妃子笑"))
        // The earlier preview's digest no longer matches the edited draft, in a single approval or
        // in a plan, and the edit stays.
        assertThrows(IllegalStateException::class.java) { repository.approve(saved.draft.id, previewed) }
        assertThrows(IllegalStateException::class.java) { repository.approvePlan(listOf(saved.draft.id to previewed)) }
        assertEquals(edited, repository.entry(saved.draft.id))

        val approved = repository.approve(edited.draft.id, ImportRules.digest(edited.draft))
        // A stale digest cannot claim an approved entry either.
        assertNull(repository.beginSubmit(approved.draft.id, previewed))
        // An edit after approval withdraws it, so the approved digest no longer claims.
        val changed = repository.save(approved.draft.copy(pricePerJin = "21.00"))
        assertFalse(ImportRules.isCurrentApproval(changed))
        assertNull(repository.beginSubmit(changed.draft.id, approved.approvedDigest))
        // Refused claims leave no attempt behind.
        assertEquals(0, repository.attempts(changed.draft.id).size)
    }

    @Test
    fun claimedSubmissionFinishesWithItsReceipt() {
        listOf(ImportStatus.SUCCESS, ImportStatus.FAILED, ImportStatus.UNKNOWN).forEachIndexed { index, outcome ->
            val claim = claimed(10L + index)
            assertEquals(ImportStatus.SUBMITTING, claim.status)
            val attempt = repository.attempts(claim.draft.id).single()
            // The idempotency key is the draft id and the approved digest joined by a colon, and
            // the attempt keeps the approved JSON.
            assertEquals("${claim.draft.id}:${claim.approvedDigest}" to claim.approvedJson, attempt.idempotencyKey to attempt.approvedJson)
            if (outcome == ImportStatus.SUCCESS) {
                // SUCCESS with blank evidence is refused.
                assertThrows(IllegalArgumentException::class.java) {
                    repository.finish(claim.draft.id, outcome, "保存成功", "", claim.attempts)
                }
            }
            val done = repository.finish(claim.draft.id, outcome, "回执$index", "记录ID $index", claim.attempts)
            // finish sets the same status on the entry and on its single attempt.
            assertEquals(listOf(outcome, outcome), listOf(done.status, repository.attempts(claim.draft.id).single().status))
            assertEquals("记录ID $index", done.lastEvidence)
            // Only a FAILED attempt may be retried, with the same idempotency key.
            val retry = repository.beginSubmit(done.draft.id, done.approvedDigest)
            assertEquals(outcome == ImportStatus.FAILED, retry != null)
            if (retry != null) {
                assertEquals(attempt.idempotencyKey, repository.attempts(retry.draft.id).last().idempotencyKey)
                assertThrows(IllegalStateException::class.java) {
                    // A late receipt carrying the attempt count from before the retry is refused.
                    repository.finish(retry.draft.id, ImportStatus.SUCCESS, "迟到回执", "旧", claim.attempts)
                }
            }
        }
    }

    @Test
    fun interruptedSubmissionIsRecoveredAsUnknown() {
        // This repository is closed with its claim open, and only that claim is recovered; the one
        // made through the open repository stays SUBMITTING.
        val claim = ImportRepository(context).use { page ->
            val saved = page.save(complete(page.draftFor(row(20)).draft))
            val approved = page.approve(saved.draft.id, ImportRules.digest(saved.draft))
            checkNotNull(page.beginSubmit(approved.draft.id, approved.approvedDigest))
        }
        val live = claimed(21)
        assertEquals(1, repository.recoverInterrupted())
        assertEquals(ImportStatus.UNKNOWN, repository.entry(claim.draft.id)!!.status)
        assertEquals(ImportStatus.UNKNOWN, repository.attempts(claim.draft.id).single().status)
        assertEquals(ImportStatus.SUBMITTING, repository.entry(live.draft.id)!!.status)
        // A claim recovered as UNKNOWN cannot be claimed again.
        assertNull(repository.beginSubmit(claim.draft.id, claim.approvedDigest))
    }

    @Test
    fun rejectedSaveIsRecoveredAsFailed() {
        fun unknown(id: Long, message: String, url: String = "https://backend.example/Admin/PriceInfo/add") =
            claimed(id).let {
                // Recovery marks FAILED only the receipt reporting a rejection from the expected
                // URL; 保存成功, or the same message from another host, stays UNKNOWN.
                val evidence = JSONObject().put("phase", "save-response").put("saveRequestInvoked", true)
                    .put("httpStatus", 200).put("responseUrl", url)
                    .put("receipt", JSONObject().put("status", 0).put("message", message))
                repository.finish(it.draft.id, ImportStatus.UNKNOWN, "结果未知", evidence.toString(), it.attempts)
            }
        val rejected = unknown(30, "该日期报价已存在")
        val saved = unknown(31, "保存成功")
        val elsewhere = unknown(32, "该日期报价已存在", "https://other.example/Admin/PriceInfo/add")
        assertEquals(1, repository.recoverRejectedResponses())
        val failed = repository.entry(rejected.draft.id)!!
        assertEquals(ImportStatus.FAILED to "该日期报价已存在", failed.status to failed.lastMessage)
        // The FAILED entry keeps its approval, so it can be retried.
        assertTrue(ImportRules.isCurrentApproval(failed))
        assertEquals(ImportStatus.UNKNOWN, repository.entry(saved.draft.id)!!.status)
        assertEquals(ImportStatus.UNKNOWN, repository.entry(elsewhere.draft.id)!!.status)
        // A second pass changes nothing.
        assertEquals(0, repository.recoverRejectedResponses())
    }

    @Test
    fun unknownResultIsResolvedByHand() {
        val (saved, absent) = listOf(40L, 41L).map { id ->
            claimed(id).let { repository.finish(it.draft.id, ImportStatus.UNKNOWN, "超时", "", it.attempts) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A blank note is refused with IllegalArgumentException, and a digest that does not
            // match the entry with IllegalStateException.
            repository.resolveUnknown(saved.draft.id, true, "  ", saved.approvedDigest)
        }
        assertThrows(IllegalStateException::class.java) {
            repository.resolveUnknown(saved.draft.id, true, "后台记录 88", absent.approvedDigest + "0")
        }
        val confirmed = repository.resolveUnknown(saved.draft.id, true, "后台记录 88", saved.approvedDigest)
        // Confirming keeps the approved digest with SUCCESS; denying goes back to DRAFT and clears
        // the digest.
        assertEquals(ImportStatus.SUCCESS to saved.approvedDigest, confirmed.status to confirmed.approvedDigest)
        val reset = repository.resolveUnknown(absent.draft.id, false, "后台查无此记录", absent.approvedDigest)
        assertEquals(ImportStatus.DRAFT to "", reset.status to reset.approvedDigest)
        assertApprovableAgain(reset)
    }

    private fun assertApprovableAgain(entry: ImportEntry) {
        // A reset draft cannot be claimed until it is approved again.
        assertNull(repository.beginSubmit(entry.draft.id))
        assertEquals(ImportStatus.APPROVED, repository.approve(entry.draft.id, ImportRules.digest(entry.draft)).status)
    }

    @Test
    fun approvedJsonReadsBackAsTheSameDraft() {
        // Quotes, a backslash, newline, tab and a surrogate pair must survive the approved JSON
        // round trip.
        val odd = "引号\"、反斜杠\\、换行\n、制表\t、😀"
        val source = row(50, ProductCandidate(
            "$odd 标题", odd, "1kg", BigDecimal("1E+1"), odd, odd, odd, 0.5f, odd, odd, odd,
            BigDecimal("1000"), odd, odd, odd, "2026-10-02T17:00:00Z", odd,
        ))
        val initial = repository.draftFor(source)
        // category and priceType start null, so neither choice is prefilled.
        assertEquals(null to null, initial.draft.category to initial.draft.priceType)
        val draft = initial.draft.copy(
            category = 1, priceType = 3, varietyId = "9", varietyName = odd, partnerId = "5", partnerName = odd,
            city = odd, priceDate = "2026-10-03", pricePerJin = "1", manualReason = odd, sourceCity = odd,
            highPricePerJin = "3", lowPricePerJin = "1", salePricePerJin = "2",
        )
        repository.save(draft)
        // A second repository reads back the same draft, field for field.
        ImportRepository(context).use { assertEquals(draft, it.entry(draft.id)!!.draft) }
        // Saving the initial draft over the edited one restores it exactly, nulls included.
        assertEquals(initial.draft, repository.save(initial.draft).draft)
        // The source price 1E+1 is kept in plain notation as 10.
        assertEquals("10", initial.draft.source.sourcePrice)
    }

    @Test
    fun rulesForDatesPricesAndSourceLabels() {
        // China is UTC+8: 17:00Z is 01:00 the next day, 15:59:59Z is 23:59:59 the same day, and a
        // date without a time gives "".
        assertEquals("2026-10-03", ImportRules.chinaDate("2026-10-02T17:00:00Z"))
        assertEquals("2026-10-02", ImportRules.chinaDate("2026-10-02T15:59:59Z"))
        assertEquals("", ImportRules.chinaDate("2026-10-02"))
        // A date must exist in the calendar and have a two-digit month and day.
        assertEquals(listOf(true, false, false), listOf("2026-10-03", "2026-02-30", "2026-1-3").map(ImportRules::validDate))
        assertEquals(
            listOf(true, true, false, false, false),
            listOf("29", "19.90", "0", "1.999", "007").map(ImportRules::validTargetPrice),
        )
        val draft = complete(ImportRules.initial(row(60)))
        // With only pricePerJin set, the high, low and sale prices all take its value.
        assertEquals(ImportTargetPrices("19.90", "19.90", "19.90"), ImportRules.targetPrices(draft))
        val prices = draft.copy(highPricePerJin = "20", lowPricePerJin = "0", salePricePerJin = "20.5")
        assertEquals(ImportTargetPrices("20", "0", "20.5"), ImportRules.targetPrices(prices))
        // The prices are returned as given, and these three give exactly one quote error.
        assertEquals(1, ImportRules.quoteErrors(prices).size)
        // priceType 2 adds one error to an otherwise complete draft.
        assertEquals(1, ImportRules.validate(draft.copy(priceType = 2)).size)
        // The collection point "广州市天河店" names the source city, which labels the partner.
        assertEquals("爬虫测试-广州", ImportPrefillRules.applySourcePartnerLabel(draft.copy(partnerName = "")).partnerName)
        // A point that names no city infers no source city.
        assertEquals("", ImportRules.inferredSourceCity(draft.source.copy(point = "盒马超市")))
    }

    @Test
    fun partnerPrefillTakesOnlyTheUniqueArchiveNamedAfterTheSourceCity() {
        val source = ImportSource.from(row(70))
        val exact = PrefillOption("12", "爬虫测试-广州")
        // Only a name equal to the label counts. A second option of that name, a longer name or
        // added spaces leave no prefill.
        assertEquals(exact, ImportPrefillRules.resolvePartner(source, listOf(PrefillOption("13", "爬虫测试-深圳"), exact)).option)
        listOf(
            listOf(exact, PrefillOption("14", "爬虫测试-广州")),
            listOf(exact, PrefillOption("12", "爬虫测试-广州二")),
            listOf(PrefillOption("15", "爬虫测试 - 广州")),
        ).forEach { assertNull(ImportPrefillRules.resolvePartner(source, it).option) }
        // A point with no city gives no label to match, so nothing is prefilled.
        assertNull(ImportPrefillRules.resolvePartner(source.copy(point = "当前盒马配送站"), listOf(exact)).option)
        // The label keeps a valid id only while the label itself is unchanged.
        val labelled = ImportDraft("d", source, partnerId = "12", partnerName = "爬虫测试-广州")
        assertEquals(labelled, ImportPrefillRules.applySourcePartnerLabel(labelled))
        // Changing the label clears the id.
        assertEquals("", ImportPrefillRules.applySourcePartnerLabel(labelled.copy(partnerName = "旧商户")).partnerId)
    }

    @Test
    fun backendPreviewRefusesInvalidIdsBeforeBuildingThePreview() {
        // Valid ids go on to HemaProductParser, which cannot initialise (hidden strings): the job stops there.
        val draft = ImportDraft("d", ImportSource.from(row(80)), varietyId = "007", partnerId = "-5")
        // Both id errors are reported together in one message, joined by a semicolon.
        val error = assertThrows(IllegalArgumentException::class.java) { ImportPreviewRules.backendPreviewPayload(draft) }
        assertEquals("品种编号无效，请清空编号；来源编号无效，请清空编号", error.message)
        // localErrors does not check the ids; here it reports only the closed form.
        assertEquals(listOf("苹果测试表单未开放"), ImportPreviewRules.localErrors(draft))
    }
}
