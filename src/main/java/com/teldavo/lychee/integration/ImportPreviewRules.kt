/*
 * Derives import preview values for scraped fresh-fruit quotes: a display name from the source
 * title, a checked and cleaned draft with its backend payload, and an apple-only test path. Every
 * path starts from sourceTitle and asks HemaProductParser to classify the fruit. Before merge, the
 * parser gets a synthetic HemaCard and only attributes that passed validText.
 * backendPreviewPayload checks the ids before it builds the draft, so a bad id throws instead of
 * reaching the map. The apple helpers gate a test form: include admits apples only when the flag
 * is set, appleVariety promotes a variety only from parser statuses without conflicts, and
 * localErrors lists what still blocks the form.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.model.HemaAttribute
import com.teldavo.lychee.model.HemaCard
import com.teldavo.lychee.model.HemaProductParser
import com.teldavo.lychee.model.HemaRect
import com.teldavo.lychee.model.ProductTitleNameRules

object ImportPreviewRules {
    /**
     * Returns "" unless the parser sees fresh fruit. The parsed product name is then narrowed by
     * ProductTitleNameRules for that fruit. Only when that gives nothing is the trimmed raw title
     * used, and then only if it passes validPartnerName.
     */
    fun titleDisplayName(source: ImportSource): String {
        // 这里只计算待导入业务行的展示名称，不把展示别名反写为源报价或货品目录字段。
        val title = source.sourceTitle() ?: return ""
        val fruit = HemaProductParser.fruitKind(title)
        if (fruit.isBlank() || !HemaProductParser.isFreshFruit(title)) return ""
        // Only the brand is passed as an attribute, and only when it is non-blank, at most 200
        // characters and has no control characters.
        val metadata = buildList {
            if (source.brand.validText(200)) {
                add(HemaAttribute("品牌", source.brand, "原采集品牌字段", source.brand))
            }
        }
        val parsed = HemaProductParser.merge(
            HemaCard(
                title,
                source.spec,
                fruit,
                emptyList(),
                HemaRect(0, 0, 0, 0),
            ),
            metadata,
            emptyList(),
            "",
        )
        return ProductTitleNameRules.candidate(parsed.productName, fruit)
            .ifBlank {
                title.trim().takeIf(ImportRules::validPartnerName).orEmpty()
            }
    }

    /**
     * Builds on the draft returned by applySourcePartnerLabel, so its partner fields come from
     * that step while the fields named in copy are recomputed. Text that fails validation becomes
     * "". category stays null unless the title is fresh fruit and sourceCategory finds one.
     * pricePerJin comes from the draft, while the high, low and sale prices come from
     * targetPrices.
     */
    fun backendPreviewDraft(draft: ImportDraft): ImportDraft {
        val prices = ImportRules.targetPrices(draft)
        val category = draft.source.sourceTitle()
            ?.takeIf(HemaProductParser::isFreshFruit)
            ?.let { ImportRules.sourceCategory(draft.source) }
        // A blank varietyName falls back to titleDisplayName, and the result must still pass
        // validPartnerName.
        val varietyName = draft.varietyName.ifBlank {
            titleDisplayName(draft.source)
        }.takeIf(ImportRules::validPartnerName).orEmpty()
        // sourceCity is capped at 100 characters, so a 101-character inferred city becomes "". An
        // invalid priceDate is replaced by the observation time converted with chinaDate.
        return ImportPrefillRules
            .applySourcePartnerLabel(draft)
            .copy(
            category = category,
            priceType = draft.priceType.takeIf { it in ImportRules.priceTypeNames }
                ?: ImportRules.defaultPriceType(draft.source),
            varietyName = varietyName,
            sourceCity = draft.sourceCity.ifBlank { ImportRules.inferredSourceCity(draft.source) }
                .takeIf { it.length <= 100 && ImportRules.validPartnerName(it) } ?: "",
            priceDate = draft.priceDate.takeIf(ImportRules::validDate)
                ?: ImportRules.chinaDate(draft.source.priceObservedAt),
            pricePerJin = draft.pricePerJin.takeIf(ImportRules::validTargetPrice).orEmpty(),
            highPricePerJin = prices.highPricePerJin.takeIf(ImportRules::validTargetPrice).orEmpty(),
            lowPricePerJin = prices.lowPricePerJin.takeIf(ImportRules::validTargetPrice).orEmpty(),
            salePricePerJin = prices.salePricePerJin.takeIf(ImportRules::validTargetPrice).orEmpty(),
        )
    }

    /**
     * An empty id is allowed. A non-empty id must match dictionaryId in full, so "42" passes while
     * "042" or "4a" adds an error. The list therefore holds zero, one or two messages.
     */
    fun backendPreviewErrors(draft: ImportDraft): List<String> {
        val errors = mutableListOf<String>()
        if (draft.varietyId.isNotEmpty() && !dictionaryId.matches(draft.varietyId)) {
            errors += "品种编号无效，请清空编号"
        }
        if (draft.partnerId.isNotEmpty() && !dictionaryId.matches(draft.partnerId)) {
            errors += "来源编号无效，请清空编号"
        }
        return errors
    }

    /**
     * require throws IllegalArgumentException with the messages joined by "；" before any preview
     * is built.
     */
    fun backendPreviewPayload(draft: ImportDraft): Map<String, Any?> {
        val errors = backendPreviewErrors(draft)
        require(errors.isEmpty()) { errors.joinToString("；") }
        val preview = backendPreviewDraft(draft)
        // linkedMapOf keeps the keys in the listed order.
        return linkedMapOf<String, Any?>(
            "category" to preview.category,
            "priceType" to preview.priceType,
            "varietyId" to preview.varietyId,
            "varietyName" to preview.varietyName,
            "partnerId" to preview.partnerId,
            "partnerName" to preview.partnerName,
            "sourceCity" to preview.sourceCity,
            "priceDate" to preview.priceDate,
            "pricePerJin" to preview.pricePerJin,
            "highPricePerJin" to preview.highPricePerJin,
            "lowPricePerJin" to preview.lowPricePerJin,
            "salePricePerJin" to preview.salePricePerJin,
        )
    }

    /**
     * A missing or invalid title gives false.
     */
    fun isApple(source: ImportSource): Boolean = source.sourceTitle()?.let { title ->
        HemaProductParser.fruitKind(title) == "苹果" && HemaProductParser.isFreshFruit(title)
    } ?: false

    // 试测开关只能额外放行苹果，不能放宽其他果类。
    fun include(source: ImportSource, allowApple: Boolean): Boolean {
        // A title that is not fresh fruit is rejected even with allowApple set. With the flag off,
        // only sources that sourceCategory resolves are kept.
        val title = source.sourceTitle() ?: return false
        return HemaProductParser.isFreshFruit(title) &&
            (ImportRules.sourceCategory(source) != null || (allowApple && isApple(source)))
    }

    // 苹果品种只取自校验过的采集字段；过长或含控制字符的文本不得上升为品种。
    fun appleVariety(source: ImportSource): String {
        // The steps run in a fixed order. Each early exit yields "", and a weaker source is
        // consulted only after the stronger one gave no usable status.
        if (!isApple(source)) return ""
        // 采集状态含“冲突”的事实直接拒绝，不升级为品种。
        if ("冲突" in source.varietyStatus) return ""
        val metadata = buildList {
            if (source.brand.validText(200)) add(HemaAttribute("品牌", source.brand, "原采集品牌字段", source.brand))
            if (source.origin.validText(200)) add(HemaAttribute("产地", source.origin, "原采集产地字段", source.origin))
        }
        // isApple already confirmed a title, so orEmpty only satisfies the type.
        val title = source.sourceTitle().orEmpty()
        val fromTitle = HemaProductParser.merge(
            HemaCard(title, source.spec, "苹果", emptyList(), HemaRect(0, 0, 0, 0)),
            metadata,
            emptyList(),
            "",
        )
        // 解析器判定为待核验的事实不能升级为单一品种。
        if ("待核验" in fromTitle.varietyStatus) return ""
        // 标题品种词与平台明确品种可直接采用。
        if (fromTitle.varietyStatus in setOf("标题品种词", "平台明确品种")) {
            // Even an accepted status yields "" if the variety is over 200 characters or contains
            // control characters.
            return fromTitle.variety.takeIf { it.validText(200) }.orEmpty()
        }
        // 原采集表中显式的“待核验/多品种/多称呼”冲突不得被商品名或目录词重新升级为品种。
        if ("待核验" in source.varietyStatus || "多品种" in source.varietyStatus || "多称呼" in source.varietyStatus) return ""
        // 优先取平台称呼，否则取商品名中的候选名称。
        val titleCandidate = fromTitle.variety
            .takeIf { fromTitle.varietyStatus == "平台称呼" && it.validText(200) }
            ?: ProductTitleNameRules.candidate(fromTitle.productName, "苹果").takeIf { it.validText(200) }
            .orEmpty()
        // When the source marks its variety as taken from the title product name, or the detail
        // text is unusable, the title result is final and the detail field is never parsed.
        if (source.varietyStatus == "标题商品名称" || !source.variety.validText(200)) return titleCandidate
        // Only a non-empty fruit kind other than 苹果 rejects; an empty kind lets the detail text
        // through.
        val detailFruit = HemaProductParser.fruitKind(source.variety)
        // 详情品种字段指向其他水果时拒绝。
        if (detailFruit.isNotEmpty() && detailFruit != "苹果") return ""
        // The detail text goes to the parser under a key that matches its collected status.
        val detailKey = if (source.varietyStatus == "平台称呼") "商品称呼" else "品种"
        // Repeats the first merge with the detail attribute appended after brand and origin.
        val fromDetail = HemaProductParser.merge(
            HemaCard(title, source.spec, "苹果", emptyList(), HemaRect(0, 0, 0, 0)),
            metadata + HemaAttribute(detailKey, source.variety, "原采集详情品种字段", source.variety),
            emptyList(),
            "",
        )
        // 合并详情字段后仍待核验的，整批退回人工处理。
        if ("待核验" in fromDetail.varietyStatus) return ""
        // Unlike the title pass, 平台称呼 is accepted directly here.
        if (fromDetail.varietyStatus in setOf("平台明确品种", "平台称呼")) {
            return fromDetail.variety.takeIf { it.validText(200) }.orEmpty()
        }
        return ProductTitleNameRules.candidate(fromDetail.productName, "苹果").takeIf { it.validText(200) }.orEmpty()
    }

    /**
     * varietyId is always cleared, because localErrors rejects any variety id on the test form.
     */
    fun appleDraft(draft: ImportDraft): ImportDraft {
        // 清空品种编号；品种名称为空时用苹果品种补齐。
        return draft.copy(
            varietyId = "",
            varietyName = draft.varietyName.ifBlank { appleVariety(draft.source) },
        )
    }

    // 来源标签补全会改变草稿时才需要预填。
    fun needsPartnerPrefill(draft: ImportDraft, allowAppleTest: Boolean): Boolean =
        ImportPrefillRules.applySourcePartnerLabel(draft) != draft

    /**
     * With the flag off, one fixed message is returned and nothing else is checked. Otherwise
     * every rule runs, so all problems show at once, and distinct drops repeated messages.
     */
    fun localErrors(draft: ImportDraft, allowAppleTest: Boolean = false): List<String> {
        if (!allowAppleTest) return listOf("苹果测试表单未开放")
        return buildList {
            addAll(ImportRules.quoteErrors(draft))
            if (!isApple(draft.source)) add("测试表单只接受明确的完整苹果水果")
            if (draft.category != 1) add("苹果测试表单需按测试约定选择龙眼类型")
            if (draft.priceType != 4) add("苹果测试表单价格类型需为零售价")
            if (!draft.varietyName.validText(200)) add("请填写有效的苹果品种名称")
            if (!draft.partnerName.validText(200)) add("请填写有效的果农收购商名称")
            if (draft.varietyId.isNotEmpty()) add("苹果测试不能借用或构造龙眼品种编号")
            if (draft.partnerId.isNotEmpty() && !dictionaryId.matches(draft.partnerId)) {
                add("果农收购商编号无效，请保留空值或使用真实有效的系统档案编号")
            }
            // Checks the source observation time, not draft.priceDate.
            if (ImportRules.chinaDate(draft.source.priceObservedAt).isBlank()) add("源报价采集日期无效，不能准备测试表单")
        }.distinct()
    }

    /**
     * Falls back to productName only when originalTitle is blank, so "" and "红富士" give "红富士". If
     * the chosen text is blank, over 2,000 characters or has a control character, the result is
     * null, and the other field is not tried.
     */
    private fun ImportSource.sourceTitle(): String? =
        originalTitle.ifBlank { productName }.takeIf { it.validText(2_000) }

    /**
     * Length counts UTF-16 units. Any ISO control character rejects the text, so "富士\n" fails.
     */
    private fun String?.validText(maximum: Int): Boolean =
        !isNullOrBlank() && length <= maximum && none(Char::isISOControl)

    /**
     * A positive decimal id of 1 to 19 digits with no leading zero. It is used with matches, so
     * the whole string must conform.
     */
    private val dictionaryId = Regex("[1-9][0-9]{0,18}")
}
