/*
 * Turns a collected import source into prefill suggestions for two dictionary fields, a variety
 * and a partner, each returned as a PrefillResolution with at most one option and an explanation.
 * Partner names are built from the source city as a region label. Varieties come from
 * varietyIntent, which tries the title, then the collected detail fields, then a country-fruit
 * label found anywhere in the title, and marks the intent indefinite when none applies.
 * resolveVariety and resolvePartner filter the caller's options by a comparison key or an exact
 * name, and select fills an option only when exactly one valid, consistent id matches.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.model.HemaAttribute
import com.teldavo.lychee.model.HemaCard
import com.teldavo.lychee.model.HemaProductParser
import com.teldavo.lychee.model.HemaRect
import java.text.Normalizer

object ImportPrefillRules {
    /**
     * Ids are 1 to 19 digits with no leading zero, so "42" matches while "042", "0" and "" do not.
     */
    private val dictionaryId = Regex("[1-9][0-9]{0,18}")
    /**
     * Longer names come before shorter ones that share a prefix, so 印度尼西亚 is tried before 印度.
     */
    private const val countryNames = "(?:印度尼西亚|马来西亚|澳大利亚|菲律宾|柬埔寨|墨西哥|泰国|越南|中国|印度|印尼|澳洲|缅甸|老挝|南非)"
    private const val titleDescriptions =
        "(?:新鲜|鲜果|鲜|精选|优选|无(?:硫磺|硫)?熏蒸|未熏蒸|未经(?:硫磺|硫)?熏蒸)"
    /**
     * Only ASCII parentheses are needed because values pass through NFKC first, which maps
     * full-width brackets to ASCII ones.
     */
    private val neutralSuffix = Regex("\\((?:不分带|不分级|不分等级|不分品种)\\)$")
    /**
     * Group 1 captures the country and group 2 the fruit, and any descriptive words between them
     * are dropped, so "泰国新鲜龙眼" yields 泰国 and 龙眼.
     */
    private val countryFruitWithDescriptions =
        Regex("($countryNames)(?:$titleDescriptions)*(荔枝|龙眼|桂圆)")
    /**
     * Any hit in the title, such as a mix, grade or size word, blocks every country label in
     * countryLabel.
     */
    private val labelRestrictions =
        Regex("组合|混合|拼盘|等级|级|等外|[一二三四五六七八九十0-9]等|[大中小](?:果|粒)")

    /**
     * When the intent is not definite, this returns the fruit name or an empty string rather than
     * a variety.
     */
    fun varietyQuery(source: ImportSource): String = varietyIntent(source).query

    fun partnerQuery(source: ImportSource): String =
        sourcePartnerName(ImportDraft("", source))

    /**
     * The draft's own city wins and the inferred city is only a fallback. Placeholder cities,
     * invalid names and names over 100 characters give "". For example, "深圳市" becomes "爬虫测试-深圳",
     * while "市" alone leaves a blank region and also gives "".
     */
    fun sourcePartnerName(draft: ImportDraft): String {
        val city = draft.sourceCity.ifBlank { ImportRules.inferredSourceCity(draft.source) }
        if (
            city.length > 100 || !ImportRules.validPartnerName(city) ||
            city in setOf("未知", "未注明", "未核实", "待核验", "暂无")
        ) {
            return ""
        }
        val region = city.removeSuffix("市")
        return if (region.isBlank()) "" else "爬虫测试-$region"
    }

    /**
     * partnerName is always overwritten, even with "" when no city is usable. For example, a draft
     * named "爬虫测试-深圳" with id "17" keeps 17 while its city stays 深圳, but loses the id once the
     * city changes to 广州.
     */
    fun applySourcePartnerLabel(draft: ImportDraft): ImportDraft {
        val name = sourcePartnerName(draft)
        return draft.copy(
            partnerName = name,
            // 仅当来源标签未变且原编号有效时保留编号，否则清空。
            partnerId = if (name.isNotBlank() && name == draft.partnerName && dictionaryId.matches(draft.partnerId)) {
                draft.partnerId
            } else {
                ""
            },
        )
    }

    /**
     * Only draft, approved and failed entries are relabelled; entries with any other status come
     * back unchanged.
     */
    fun migratePendingSourceLabel(entry: ImportEntry): ImportEntry =
        if (entry.status in setOf(ImportStatus.DRAFT, ImportStatus.APPROVED, ImportStatus.FAILED)) {
            entry.copy(draft = applySourcePartnerLabel(entry.draft))
        } else {
            entry
        }

    fun prefillPartnerName(draft: ImportDraft): ImportDraft = applySourcePartnerLabel(draft)

    /**
     * Returns null unless both the id pattern and the name check pass, so a half-filled draft
     * yields no mapping.
     */
    fun partnerMapping(draft: ImportDraft): PrefillOption? =
        if (dictionaryId.matches(draft.partnerId) && ImportRules.validPartnerName(draft.partnerName)) {
            PrefillOption(draft.partnerId, draft.partnerName)
        } else {
            null
        }

    /**
     * Title labels are compared with titleLabelKey, and other varieties with varietyKey, which
     * drops the fruit suffix, so an option "妃子笑荔枝" matches the query "妃子笑". Options with invalid
     * names never become candidates.
     */
    fun resolveVariety(source: ImportSource, options: List<PrefillOption>): PrefillResolution {
        val intent = varietyIntent(source)
        if (!intent.definite) return PrefillResolution(explanation = intent.explanation)
        val fruit = fruitName(source)
        val requestedKey = if (intent.titleLabel) titleLabelKey(intent.query) else varietyKey(intent.query, fruit)
        val candidates = options.filter { option ->
            val optionKey = if (intent.titleLabel) titleLabelKey(option.name) else varietyKey(option.name, fruit)
            validName(option.name) && optionKey == requestedKey
        }
        return select(candidates, options, "品种", intent.explanation)
    }

    fun resolvePartner(source: ImportSource, options: List<PrefillOption>): PrefillResolution {
        val name = partnerQuery(source)
        if (name.isBlank()) return PrefillResolution(explanation = "来源城市未明确，来源标签留空，可在后台补充")
        return resolve(name, options, "果农收购商", "采集来源地区商户名称")
    }

    private fun resolve(
        requestedName: String,
        options: List<PrefillOption>,
        field: String,
        sourceDescription: String,
    ): PrefillResolution {
        // Partner matching needs exact string equality with the requested name.
        if (!validName(requestedName)) {
            return PrefillResolution(explanation = "$sourceDescription 为空或含无效字符，需核实$field")
        }

        val candidates = options.filter { option -> option.name == requestedName }
        if (candidates.isEmpty()) {
            // This only detects names that differ in whitespace or character width; it changes the
            // explanation and never fills an option.
            val fuzzyMatch = options.any { option -> validName(option.name) && normalized(option.name) == normalized(requestedName) }
            return PrefillResolution(
                explanation = if (fuzzyMatch) {
                    "系统$field 档案与$sourceDescription 原文不同，需确认名称；未自动替换或填写编号"
                } else {
                    "系统没有与$sourceDescription 完全同名的$field 档案，未填写编号"
                },
            )
        }

        return select(candidates, options, field, "与$sourceDescription 完全同名")
    }

    /**
     * Only category codes 0 and 1 are supported; any other code gives "", which makes every
     * variety intent indefinite.
     */
    private fun fruitName(source: ImportSource): String = when (ImportRules.sourceCategory(source)) {
        0 -> "荔枝"
        1 -> "龙眼"
        else -> ""
    }

    private fun varietyIntent(source: ImportSource): VarietyIntent {
        val fruit = fruitName(source)
        if (fruit.isEmpty()) {
            return VarietyIntent("", false, "商品水果类别未明确为系统支持的荔枝或龙眼，请核实")
        }
        // originalTitle is preferred over productName. Titles that are blank, longer than 2000
        // characters or contain control characters are rejected before any parsing.
        val title = source.originalTitle.ifBlank { source.productName }
        if (title.isBlank() || title.length > 2000 || title.any(Char::isISOControl)) {
            return VarietyIntent(fruit, false, "商品标题无效，未预填品种编号")
        }

        // The brand is stripped only as a prefix of the normalized title, so a brand word in
        // mid-title is still parsed.
        val normalizedTitle = normalized(title).let { value ->
            val brand = normalized(source.brand)
            if (brand.isNotEmpty() && value.startsWith(brand)) value.removePrefix(brand) else value
        }
        // With empty attribute lists, the parser sees the title alone.
        val titleProduct = HemaProductParser.merge(
            HemaCard(normalizedTitle, source.spec, fruit, emptyList(), HemaRect(0, 0, 0, 0)),
            emptyList(),
            emptyList(),
            "",
        )
        // A conflict from either the title parse or the collected status stops prefill before any
        // variety is taken.
        if ("待核验" in titleProduct.varietyStatus || "冲突" in source.varietyStatus) {
            return VarietyIntent(fruit, false, "商品标题或采集品种信息存在冲突，请从系统实际列表选定品种")
        }
        // Only these two statuses count as a variety named by the title; any other status falls
        // through to the detail fields.
        if (
            titleProduct.varietyStatus == "标题品种词" ||
            titleProduct.varietyStatus == "平台明确品种"
        ) {
            // Country-fruit text can be a regional label rather than an agricultural variety.
            val titleLabel = countryLabel(
                titleProduct.variety,
                normalizedTitle,
                exactVariety = true,
            )
            if (titleLabel != null) {
                return VarietyIntent(
                    titleLabel,
                    true,
                    "标题中的国家与水果称呼仅作为系统候选名称，不代表已确证具体农学品种",
                    titleLabel = true,
                )
            }
            // A country-fruit variety that was not accepted as a label is not a usable variety.
            if (countryFruitWithDescriptions.matches(normalized(titleProduct.variety))) {
                return VarietyIntent(
                    fruit,
                    false,
                    "标题中的加工形态、等级或组合信息不能忽略，请核实实际系统品种",
                )
            }
            return VarietyIntent(titleProduct.variety, true, "依据采集商品标题提取品种")
        }
        // Detail values over 200 characters or containing control characters are rejected before
        // they reach the parser.
        val detailVariety = source.variety
        if (detailVariety.length > 200 || detailVariety.any(Char::isISOControl)) {
            return VarietyIntent(fruit, false, "采集详情品种字段无效，请核实")
        }
        val detailFruit = HemaProductParser.fruitKind(detailVariety)
        // For example, a detail value naming 荔枝 under a 龙眼 category stops here. An empty
        // detailFruit means no fruit was named, and that value is allowed.
        if (detailFruit.isNotEmpty() && detailFruit != fruit) {
            return VarietyIntent(fruit, false, "采集详情品种与标题水果类别不一致，请核实")
        }

        // The title names no variety; parse it again together with the collected detail fields.
        val detailProduct = HemaProductParser.merge(
            HemaCard(normalizedTitle, source.spec, fruit, emptyList(), HemaRect(0, 0, 0, 0)),
            listOf(
                HemaAttribute(
                    key = "品种",
                    value = source.variety,
                    source = "原采集品种字段",
                    evidence = source.variety,
                ),
                HemaAttribute(
                    key = "品牌",
                    value = source.brand,
                    source = "原采集品牌字段",
                    evidence = source.brand,
                ),
                HemaAttribute(
                    key = "产地",
                    value = source.origin,
                    source = "原采集产地字段",
                    evidence = source.origin,
                ),
            ),
            emptyList(),
            "",
        )

        // Unverified or multi-variety detail values prevent an automatic variety.
        if (
            "待核验" in detailProduct.varietyStatus ||
            "待核验" in source.varietyStatus ||
            "多品种" in source.varietyStatus
        ) {
            return VarietyIntent(fruit, false, "采集品种信息尚待核验，请从系统实际列表选定品种")
        }
        // On this path only a platform-explicit status is accepted; a title-word status is not
        // enough.
        if (detailProduct.varietyStatus == "平台明确品种") {
            val detailLabel = countryLabel(
                detailProduct.variety,
                normalizedTitle,
                exactVariety = true,
            )
            if (detailLabel != null) {
                return VarietyIntent(
                    detailLabel,
                    true,
                    "原采集称呼仅作为系统候选名称，不代表已确证具体农学品种",
                    titleLabel = true,
                )
            }
            if (countryFruitWithDescriptions.matches(normalized(detailProduct.variety))) {
                return VarietyIntent(
                    fruit,
                    false,
                    "标题中的加工形态、等级或组合信息不能忽略，请核实实际系统品种",
                )
            }
            return VarietyIntent(detailProduct.variety, true, "标题未明确品种，采用原采集详情品种字段")
        }

        // Fall back to a single country-fruit label found anywhere in the title.
        val titleLabel = countryLabel(normalizedTitle, normalizedTitle)
        if (titleLabel != null) {
            return VarietyIntent(
                titleLabel,
                true,
                "标题中的国家与水果称呼仅作为系统候选名称，不代表已确证具体农学品种",
                titleLabel = true,
            )
        }
        return VarietyIntent(
            fruit,
            false,
            "标题及采集详情未明确品种，请从系统实际列表选定；未猜测具体品种",
        )
    }

    /**
     * Returns one country-plus-fruit label, or null when the title is not a fresh fruit, contains
     * a restriction word, or yields zero or several distinct labels.
     */
    private fun countryLabel(
        value: String,
        title: String,
        exactVariety: Boolean = false,
    ): String? {
        if (!HemaProductParser.isFreshFruit(title) || labelRestrictions.containsMatchIn(title)) {
            return null
        }
        val normalizedValue = normalized(value)
        // With exactVariety, the whole value must be a single country-fruit phrase; otherwise
        // every occurrence is collected.
        val matches = if (exactVariety) {
            listOfNotNull(countryFruitWithDescriptions.matchEntire(normalizedValue))
        } else {
            countryFruitWithDescriptions.findAll(normalizedValue).toList()
        }
        // Repeats of the same label collapse, so "泰国龙眼" and "泰国鲜龙眼" in one title give the single
        // label 泰国龙眼.
        return matches
            .map { match -> match.groupValues[1] + match.groupValues[2] }
            .distinct()
            .singleOrNull()
    }

    private fun select(
        matches: List<PrefillOption>,
        allOptions: List<PrefillOption>,
        field: String,
        matchReason: String,
    ): PrefillResolution {
        if (matches.isEmpty()) {
            return PrefillResolution(explanation = "系统没有唯一匹配的$field 档案，未填写编号；$matchReason")
        }
        // One bad id or name among the matches rejects them all, rather than picking the good
        // ones.
        if (matches.any { option -> !dictionaryId.matches(option.id) || !validName(option.name) }) {
            return PrefillResolution(
                explanation = "同名$field 档案包含无效编号，需核实系统档案",
            )
        }
        // Equal options are collapsed first, so duplicate rows in the list do not count as
        // ambiguity.
        val distinctMatches = matches.distinct()
        val ids = distinctMatches.map { option -> option.id }.distinct()
        if (ids.size != 1) {
            return PrefillResolution(
                explanation = "系统存在多个同名$field 编号，需选定实际档案",
            )
        }
        // The id must map to one consistent entry across all loaded options.
        val id = ids.single()
        // For example, two loaded options with id 7 but different names fail here even when only
        // one of them matched the name.
        if (allOptions.filter { option -> option.id == id }.distinct().size != 1) {
            return PrefillResolution(
                explanation = "同一$field 编号的档案信息不一致，需重新核实",
            )
        }
        return PrefillResolution(
            option = distinctMatches.single(),
            explanation = "$matchReason；已匹配系统唯一$field 档案，请在完整预览中确认",
        )
    }

    private fun validName(value: String): Boolean =
        value.isNotBlank() && value.length <= 200 && value.none(Char::isISOControl)

    /**
     * query holds the variety or label only when definite is true; titleLabel chooses which
     * comparison key resolveVariety uses.
     */
    private data class VarietyIntent(
        val query: String,
        val definite: Boolean,
        val explanation: String,
        val titleLabel: Boolean = false,
    )

    /**
     * For example, "妃子笑荔枝(不分级)" becomes "妃子笑". A bare "桂圆" stays "桂圆", because a suffix is removed
     * only when text remains before it.
     */
    private fun varietyKey(value: String, fruit: String): String {
        val clean = neutralSuffix.replace(normalized(value), "")
        val synonyms = if (fruit == "龙眼") listOf("龙眼", "桂圆") else listOf(fruit)
        for (synonym in synonyms) {
            if (clean.endsWith(synonym) && clean.length > synonym.length) {
                return clean.removeSuffix(synonym)
            }
        }
        return clean
    }

    /**
     * Folds 桂圆 to 龙眼 anywhere in the value, so "泰国桂圆" and "泰国龙眼" share the key "泰国龙眼".
     */
    private fun titleLabelKey(value: String): String =
        neutralSuffix.replace(normalized(value), "").replace("桂圆", "龙眼")

    /**
     * NFKC folds full-width and compatibility characters, and the filter then removes all
     * whitespace and Unicode space characters, so "泰国 龙眼" becomes "泰国龙眼".
     */
    private fun normalized(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC)
            .filterNot { character -> character.isWhitespace() || Character.isSpaceChar(character.code) }
}
