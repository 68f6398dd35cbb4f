package com.teldavo.lychee.integration

import com.teldavo.lychee.model.HemaProductParser
import com.teldavo.lychee.model.ProductRow
import java.math.BigDecimal
import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.UUID
import org.json.JSONObject

/**
 * Rules shared by the import ledger and the back-office form: categories, price types, dates,
 * target prices, validation, and the approved snapshot with its digest.
 */
object ImportRules {
    /**
     * Stored in every approved snapshot; a snapshot written under other rules never matches a
     * fresh one, so its approval is withdrawn instead of being submitted.
     */
    private const val RULE_VERSION = "phone-import-v2"

    /** Back-office price_type values. */
    val priceTypeNames = mapOf(
        3 to "批发价",
        4 to "零售价",
    )

    private val chinaZone = ZoneId.of("Asia/Shanghai")
    private val isoDate = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)
    private val targetPrice = Regex("(?:0|[1-9][0-9]{0,6})(?:\\.[0-9]{1,2})?")
    private val dictionaryId = Regex("[1-9][0-9]{0,18}")

    /** A city name in the collection point, e.g. "广州市天河店" gives "广州市"; "超市" is no city. */
    private val pointCity = Regex("[\\p{IsHan}&&[^省市县区]]{1,8}(?<!超)市")

    /** Back-office category: 0 荔枝, 1 龙眼 (桂圆); any other fruit has none. */
    fun sourceCategory(source: ImportSource): Int? =
        when (HemaProductParser.fruitKind(source.originalTitle.ifBlank { source.productName })) {
            "荔枝" -> 0
            "龙眼" -> 1
            else -> null
        }

    /** Hema sells at retail, so every captured price is a retail price. */
    fun defaultPriceType(source: ImportSource): Int = 4

    /** The city of the collection point, or "" when the point names none. */
    fun inferredSourceCity(source: ImportSource): String =
        pointCity.find(source.point)?.value.orEmpty()

    /** A new draft holds only the captured source; every target field starts unset. */
    fun initial(row: ProductRow): ImportDraft =
        ImportDraft(UUID.randomUUID().toString(), ImportSource.from(row))

    /** The snapshot a person approves; ImportRepository.parseDraft reads it back unchanged. */
    fun approvedJson(draft: ImportDraft): String {
        val source = draft.source
        return JSONObject()
            .put("ruleVersion", RULE_VERSION)
            .put("id", draft.id)
            .put(
                "source",
                JSONObject()
                    .put("sourceRunId", source.sourceRunId)
                    .put("sourceProductId", source.sourceProductId)
                    .put("brand", source.brand)
                    .put("productName", source.productName)
                    .put("variety", source.variety)
                    .put("platform", source.platform)
                    .put("point", source.point)
                    .put("origin", source.origin)
                    .put("sourcePrice", source.sourcePrice)
                    .put("sourceUnit", source.sourceUnit)
                    .put("netWeightG", source.netWeightG)
                    .put("priceObservedAt", source.priceObservedAt)
                    .put("capturedAt", source.capturedAt)
                    .put("evidence", source.evidence)
                    .put("spec", source.spec)
                    .put("sourcePriceType", source.sourcePriceType)
                    .put("originalTitle", source.originalTitle)
                    .put("varietyStatus", source.varietyStatus)
                    .put("detailStatus", source.detailStatus)
                    .put("sourceReason", source.sourceReason),
            )
            .put("category", draft.category ?: JSONObject.NULL)
            .put("priceType", draft.priceType ?: JSONObject.NULL)
            .put("varietyId", draft.varietyId)
            .put("varietyName", draft.varietyName)
            .put("partnerId", draft.partnerId)
            .put("partnerName", draft.partnerName)
            .put("city", draft.city)
            .put("priceDate", draft.priceDate)
            .put("pricePerJin", draft.pricePerJin)
            .put("manualReason", draft.manualReason)
            .put("sourceCity", draft.sourceCity)
            .put("highPricePerJin", draft.highPricePerJin)
            .put("lowPricePerJin", draft.lowPricePerJin)
            .put("salePricePerJin", draft.salePricePerJin)
            .toString()
    }

    /** Lowercase hex SHA-256 of [approvedJson]. */
    fun digest(draft: ImportDraft): String =
        MessageDigest.getInstance("SHA-256")
            .digest(approvedJson(draft).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * The three prices as stored; a draft with none of them (a single-price draft) quotes its
     * pricePerJin for all three.
     */
    fun targetPrices(draft: ImportDraft): ImportTargetPrices =
        if (draft.highPricePerJin.isBlank() && draft.lowPricePerJin.isBlank() && draft.salePricePerJin.isBlank()) {
            ImportTargetPrices(draft.pricePerJin, draft.pricePerJin, draft.pricePerJin)
        } else {
            ImportTargetPrices(draft.highPricePerJin, draft.lowPricePerJin, draft.salePricePerJin)
        }

    /** The China (UTC+8) calendar date of an ISO-8601 timestamp, or "" when it is not one. */
    fun chinaDate(value: String): String = runCatching {
        OffsetDateTime.parse(value.trim()).atZoneSameInstant(chinaZone).toLocalDate().format(isoDate)
    }.getOrDefault("")

    /** A real calendar date written yyyy-MM-dd. */
    fun validDate(value: String): Boolean =
        runCatching { LocalDate.parse(value, isoDate) }.isSuccess

    /** A positive amount in yuan per jin with at most two decimals, e.g. "29" or "19.90". */
    fun validTargetPrice(value: String): Boolean =
        targetPrice.matches(value) && BigDecimal(value).signum() > 0

    /** A name the back office can hold: not blank, at most 200 characters, no control characters. */
    fun validPartnerName(value: String): Boolean =
        value.isNotBlank() && value.length <= 200 && value.none(Char::isISOControl)

    /** Errors of the quote itself: the price date and the three target prices. */
    fun quoteErrors(draft: ImportDraft): List<String> = buildList {
        if (!validDate(draft.priceDate)) add("请填写有效的价格日期")
        val prices = targetPrices(draft)
        val amounts = listOf(
            "最高价" to prices.highPricePerJin,
            "最低价" to prices.lowPricePerJin,
            "成交价" to prices.salePricePerJin,
        ).map { (label, value) ->
            if (!validTargetPrice(value)) add("请填写有效的${label}（元/斤）")
            value.takeIf(::validTargetPrice)?.let(::BigDecimal)
        }
        val (high, low, sale) = amounts
        if (high != null && low != null && sale != null && (low > sale || sale > high)) {
            add("价格需满足最低价 ≤ 成交价 ≤ 最高价")
        }
    }

    /** Every reason the draft cannot be approved; empty when it can. */
    fun validate(draft: ImportDraft): List<String> = buildList {
        if (draft.category !in setOf(0, 1)) add("请选择水果类型")
        if (draft.priceType !in priceTypeNames) add("请选择价格类型")
        if (!dictionaryId.matches(draft.varietyId) || !validPartnerName(draft.varietyName)) add("请选择系统品种")
        if (!validPartnerName(draft.partnerName)) add("请填写果农收购商名称")
        if (draft.partnerId.isNotEmpty() && !dictionaryId.matches(draft.partnerId)) add("果农收购商编号无效")
        if (draft.sourceCity.isNotEmpty() && (draft.sourceCity.length > 100 || !validPartnerName(draft.sourceCity))) {
            add("来源城市无效")
        }
        addAll(quoteErrors(draft))
    }

    /**
     * The entry holds an approval of exactly its current draft under the current rules, so it may
     * be submitted (APPROVED, or FAILED and retryable).
     */
    fun isCurrentApproval(entry: ImportEntry): Boolean =
        entry.status in setOf(ImportStatus.APPROVED, ImportStatus.FAILED) &&
            entry.approvedAt.isNotBlank() &&
            entry.approvedJson == approvedJson(entry.draft) &&
            entry.approvedDigest == digest(entry.draft) &&
            validate(entry.draft).isEmpty()
}
