/*
 * Turns recognised text boxes from an image of the given width and height into lychee product
 * candidates, each with a variety, a package spec and a price, split into accepted records and
 * records that need review. parse filters and de-duplicates the boxes and picks title boxes as
 * anchors: one per visual card group, otherwise name-like or other-title boxes. It gives every
 * other box to the nearest anchor whose column and vertical band contain it, then merges each
 * anchor's boxes into text lines. Those lines feed the keyword filters, the variety and spec
 * extraction, and prices, which tags each amount by the label near it. The regular expressions are
 * read-only state shared by all these helpers.
 */
package com.teldavo.lychee.model

import java.math.BigDecimal
import kotlin.math.abs

object LycheeParser {
    /**
     * Keywords for processed goods such as drinks, sweets and dried or flavoured items; a match in
     * a title, a short non-price line or a resolved group removes the card from the output.
     */
    private val processed = Regex(
        "饮料|饮品|果饮|冰饮|固体饮|果汁|果蔬汁|荔枝汁|果茶|奶茶|乳茶|汽水|气泡水|气泡饮|气泡体验|苏打|电解质水|椰子水|椰汁|酸奶|牛奶|鲜奶|奶源|奶基|乳品|乳饮|乳酸|果乳|发酵乳|冰酪|冰酿|冰醸|米酿|酒酿|甜品|果冻|冻干|罐头|果酒|荔枝酒|气泡酒|起泡酒|预调酒|配制酒|伏特|啤酒|鸡尾酒|糖浆|果酱|软糖|硬糖|棒棒糖|冰淇淋|冰激凌|雪糕|冰棒|饼干|蛋糕|香精|香氛|香水|荔枝味|荔枝口味|荔枝风味|荔枝海盐口味|荔枝干|干荔枝|荔枝蜜|荔枝糖|茶饮|荔枝红茶|荔枝乌龙|荔枝绿茶|荔枝花茶",
    )

    /**
     * Address, account and order wording; boxes matching it are dropped at input, and names and
     * other titles that contain it are refused.
     */
    private val privateText = Regex(
        "配送至|送至|收货地址|收货人|详细地址|当前定位|切换地址|账号|账户|手机号|手机号码|登录|订单号|我的地址|联系地址",
    )

    /**
     * An 11-digit number starting with 1 and then 3–9, not embedded in a longer digit run; lines
     * containing it are left out of a card.
     */
    private val phone = Regex("(?<![0-9])1[3-9][0-9]{9}(?![0-9])")

    /**
     * Anchored at the start, so only lines that begin with a page-chrome word are treated as
     * navigation.
     */
    private val navigation = Regex(
        "^(搜索|搜一搜|搜索结果|猜你喜欢|为你推荐|最近搜索|历史搜索|热门搜索|返回|首页|购物车|我的|结算|去结算|已售|销量|评价|月售|共找到|筛选|综合|推荐|价格排序)",
    )

    /**
     * Checked in this order and joined with "/", so the variety text lists matches in list order
     * rather than in text order.
     */
    private val varieties = listOf(
        "井冈红糯", "井岗红糯", "仙进奉", "观音绿", "妃子笑", "糯米糍", "白糖罂",
        "三月红", "玉荷包", "桂味", "白蜡", "黑叶", "怀枝", "挂绿", "绿荔",
    )

    /**
     * Matches a weight, count or package amount with an optional prefix label, range, tolerance,
     * per-package suffix and multiplier; for example "约500g±20g/盒×2" matches as one spec.
     */
    private val quantity = Regex(
        "(?:约|净含量[:：]?|规格[:：]?)?\\s*" +
            "[0-9]+(?:\\.[0-9]+)?(?:\\s*[-~至]\\s*[0-9]+(?:\\.[0-9]+)?)?\\s*" +
            "(?:kg|KG|Kg|公斤|千克|g|G|克|斤|两|粒|颗|个|盒|袋|份|件|箱)" +
            "(?:\\s*[±+]\\s*[0-9]+(?:\\.[0-9]+)?\\s*(?:g|G|克|斤))?" +
            "(?:\\s*[/／]\\s*(?:盒|袋|份|件|箱|包))?" +
            "(?:\\s*[×xX*]\\s*[0-9]+\\s*(?:盒|袋|份|件|箱|包)?)?",
    )

    /**
     * Captures the amount after a currency sign. The lookahead refuses a match that would cut off
     * more digits or a decimal part, so "¥12.99" never matches as "¥12.9"; spaces around the
     * decimal point are tolerated.
     */
    private val money = Regex(
        "[¥￥]\\s*([0-9]+(?:\\s*\\.\\s*[0-9]{1,2})?)(?![0-9]|\\s*\\.\\s*[0-9])",
    )

    /**
     * Same amount capture as money, but after a price label instead of a currency sign; prices
     * uses it only when a line has no currency sign at all.
     */
    private val labelledMoney = Regex(
        "(?:原价|划线价|参考价|券后价?|会员价?|促销价?|特价|活动价|到手价|预估价|售价|价格|现价)" +
            "[:：]?\\s*([0-9]+(?:\\s*\\.\\s*[0-9]{1,2})?)(?![0-9]|\\s*\\.\\s*[0-9])",
    )

    /**
     * Anchored at the start of the text after an amount: an optional 元, a slash, an optional size
     * and a unit, so "元/500g" yields groups "500" and "g".
     */
    private val unit = Regex(
        "^\\s*(?:元)?\\s*[/／]\\s*([0-9]+(?:\\.[0-9]+)?\\s*)?" +
            "(公斤|千克|kg|KG|Kg|克|g|G|斤|两|盒|袋|份|件|箱|包|粒|颗|个)",
    )

    /**
     * These three label sets classify a price as a reference price, a conditional price or a
     * promotional price.
     */
    private val original = Regex("原价|划线价|参考价|日常价|市场价")
    private val conditional = Regex("券后|会员|到手|预估|满减|首单|新人|补贴后|红包后|折后|到店价")
    private val promotion = Regex("促销|特价|活动价|限时价|秒杀价")
    /**
     * Volume or storage sizes, which show a title belongs to some other kind of product.
     */
    private val volumeSpec = Regex(
        "[0-9]+(?:\\.[0-9]+)?\\s*(?:ml|mL|ML|毫升|L|l|升|GB|TB)",
    )

    /**
     * Other product kinds; a title containing one counts as another product's title and bounds the
     * neighbouring lychee cards.
     */
    private val otherProductTypes = Regex(
        "苹果|葡萄|香蕉|草莓|樱桃|车厘子|西瓜|香瓜|蜜瓜|芒果|榴莲|龙眼|蓝莓|柚子|柠檬|火龙果|杨梅|猕猴桃|橙子|雪梨|水蜜桃|" +
            "牛奶|酸奶|牛肉|猪肉|五花肉|鸡肉|羊肉|鸭肉|鸡蛋|白菜|番茄|西红柿|土豆|黄瓜|纸巾|洗衣液|耳机|果汁|饮料|果冻|冻干",
    )

    /**
     * Returns an empty result for a non-positive width or height. A candidate is accepted only
     * when its price result carries no reason; every other surviving name anchor goes to review.
     */
    fun parse(
        boxes: List<TextBox>,
        width: Int,
        height: Int,
    ): ParseResult {
        if (width <= 0 || height <= 0) return ParseResult(emptyList(), emptyList())

        val usable = boxes.asSequence()
            .filter {
                // Keeps boxes with text, a positive size, some overlap with the image, confidence
                // of at least 0.25 and no private wording; the later distinctBy drops exact
                // repeats with the same text, bounds and group.
                it.text.isNotBlank() && it.right > it.left && it.bottom > it.top &&
                    it.right > 0 && it.left < width && it.bottom > 0 && it.top < height &&
                    it.confidence >= 0.25f && !privateText.containsMatchIn(it.text)
            }
            .map { it.copy(text = it.text.trim().replace('\u00A0', ' ')) }
            .distinctBy { listOf(it.text, it.left, it.top, it.right, it.bottom, it.group) }
            .toList()

        // Visual groups are the boxes whose group starts with "visual-card-"; each gets one anchor
        // from visualAnchor, and groups judged ambiguous lose their variety, spec and price later.
        val visualGroups = usable
            .filter { it.group.isVisualGroup() }
            .groupBy { it.group }
        val visualAnchors = visualGroups.mapValues { (_, cardBoxes) ->
            cardBoxes.visualAnchor()
        }
        val ambiguousVisualGroups = visualGroups
            .filterValues { it.visualAmbiguous(visualAnchors[it.firstOrNull()?.group]) }
            .keys

        val anchorCandidates = usable
            .filter {
                // Boxes above max(64, 4.5% of height) cannot be anchors; at height 2400 that bound
                // is 108. In a visual group only the exact box chosen by visualAnchor qualifies.
                it.top >= maxOf(64, height * 45 / 1000) &&
                    if (it.group.isVisualGroup()) visualAnchors[it.group] === it
                    else it.isName() || it.isOtherTitle()
            }
            .sortedWith(compareBy<TextBox> { it.top }.thenBy { it.left })
        // Merges equivalent candidates in top-then-left order. A later candidate replaces an
        // earlier one if it adds a visual or non-blank group, or if it has the same kind of group,
        // drops no group and has higher confidence.
        val anchors = mutableListOf<TextBox>()
        anchorCandidates.forEach { candidate ->
            val existingIndex = anchors.indexOfFirst { it.equivalentAnchor(candidate) }
            if (existingIndex < 0) {
                anchors.add(candidate)
            } else {
                val existing = anchors[existingIndex]
                val promote = ((candidate.group.isVisualGroup() && !existing.group.isVisualGroup()) ||
                    (candidate.group.isNotBlank() && existing.group.isBlank()))
                val upgrade = candidate.group.isVisualGroup() == existing.group.isVisualGroup() &&
                    (existing.group.isBlank() || candidate.group.isNotBlank()) &&
                    candidate.confidence > existing.confidence
                if (promote || upgrade) anchors[existingIndex] = candidate
            }
        }

        // Each box goes to the first anchor equivalent to it, or else to the best-scoring anchor
        // that accepts it; boxes with no owner are dropped.
        val assignments = anchors.associateWith { mutableListOf<TextBox>() }
        usable.forEach { box ->
            anchors.firstOrNull { it === box || it.equivalentAnchor(box) }?.let {
                assignments.getValue(it).add(box)
                return@forEach
            }
            // Visual anchors accept only boxes of their own group. Other anchors accept ungrouped
            // or same-group boxes inside their vertical band and horizontal column. The score
            // weights horizontal distance 20 times more than vertical distance: 100 sideways and 0
            // down scores 400, while 0 sideways and 500 down scores 100.
            val owner = anchors
                .filter { anchor ->
                    if (anchor.group.isVisualGroup()) box.group == anchor.group
                    else (box.group.isBlank() || anchor.group == box.group) &&
                        box.belongsVertically(anchor, anchors, height) &&
                        box.belongsHorizontally(anchor, anchors, width)
                }
                .minByOrNull { anchor ->
                    box.horizontalDistance(anchor, width) * 4 + abs(box.top - anchor.top) / 5
                }
            // Outside visual groups, an owner more than 30% of the width away sideways is
            // rejected; at width 1080 the limit is 324.
            if (owner != null &&
                (owner.group.isVisualGroup() || box.horizontalDistance(owner, width) <= width * 0.30)
            ) {
                assignments.getValue(owner).add(box)
            }
        }

        val accepted = mutableListOf<ProductCandidate>()
        val review = mutableListOf<ProductCandidate>()
        for (anchor in anchors) {
            // Other titles only bound neighbouring cards; only lychee names that are neither
            // processed nor promotional wording become candidates.
            if (!anchor.isName() || processed.containsMatchIn(anchor.text) ||
                anchor.text.isPromotion()
            ) {
                continue
            }
            // An ambiguous visual card still produces a review record, but with no variety, spec
            // or price and with lines above the anchor kept.
            val cardVisualAmbiguous = anchor.group in ambiguousVisualGroups
            // For a visual group, or a group with a single name anchor, any short non-price
            // processed text anywhere in the group excludes the card, even if that text was
            // assigned to no anchor.
            if (anchor.group.isNotBlank() &&
                (
                    anchor.group.isVisualGroup() ||
                        anchors.count { it.group == anchor.group && it.isName() } == 1
                    )
            ) {
                val resolvedCategoryGroup = usable.any {
                    it.group == anchor.group && it.text.length < 45 &&
                        processed.containsMatchIn(it.text) && !money.containsMatchIn(it.text)
                }
                if (resolvedCategoryGroup) continue
            }

            val related = assignments.getValue(anchor)
            // In an unambiguous visual card, lines more than 8 above the anchor are dropped so
            // that text from the card above cannot leak in.
            val lines = lines(related)
                .filterNot { line ->
                    anchor.group.isVisualGroup() && !cardVisualAmbiguous && line.top < anchor.top - 8 ||
                        privateText.containsMatchIn(line.text) ||
                        navigation.containsMatchIn(line.text) ||
                        phone.containsMatchIn(line.text)
                }
            val cardText = cleanName(anchor.text)
            if (processed.containsMatchIn(cardText)) continue
            // Short processed wording on a line without a price marks a processed item; long lines
            // are exempt because they are more likely to be descriptions.
            if (!cardVisualAmbiguous && lines.any {
                    it.text.length < 45 && processed.containsMatchIn(it.text) &&
                        !money.containsMatchIn(it.text)
                }
            ) {
                continue
            }

            // Price lines are left out of the variety search.
            val varietyEvidenceBoxes = lines.filterNot { money.containsMatchIn(it.text) }
            val varietyText = buildString {
                append(cardText).append('\n')
                varietyEvidenceBoxes.joinTo(this, "\n") { it.text }
            }
            val matchedVarieties = if (cardVisualAmbiguous) {
                emptyList()
            } else {
                varieties.filter { varietyText.contains(it) }
            }
            val variety = matchedVarieties.joinToString("/").ifBlank { "未注明" }
            // Ambiguous cards report "未注明" for both variety and spec instead of guessing.
            val spec = if (cardVisualAmbiguous) "未注明" else extractSpec(cardText, lines)

            val extracted = buildList {
                lines.forEachIndexed { index, line ->
                    val previous = lines.getOrNull(index - 1)
                    val combined = when {
                        // A short label-only line that starts within 60 of the line above this one
                        // is prefixed to it, so "券后价" on its own row followed by "¥19.9" is
                        // classed as a coupon price.
                        previous != null && line.top - previous.top <= 60 &&
                            previous.text.length <= 16 && !money.containsMatchIn(previous.text) &&
                            !labelledMoney.containsMatchIn(previous.text) &&
                            (original.containsMatchIn(previous.text) ||
                                conditional.containsMatchIn(previous.text) ||
                                promotion.containsMatchIn(previous.text)) ->
                            previous.text + " " + line.text
                        else -> line.text
                    }
                    // The distinctBy after the build merges equal amounts with the same type, unit
                    // and flag, so 12.90 and 12.9 count once.
                    addAll(prices(combined))
                }
            }.distinctBy { listOf(it.amount.stripTrailingZeros(), it.type, it.unit, it.ambiguous) }
            // Evidence keeps the anchor's own line plus any line with a quantity, an amount or a
            // price label.
            val evidenceLines = lines.filter { line ->
                line.boxes.any { it.equivalentAnchor(anchor) } ||
                    quantity.containsMatchIn(line.text) ||
                    money.containsMatchIn(line.text) ||
                    labelledMoney.containsMatchIn(line.text) ||
                    original.containsMatchIn(line.text) ||
                    conditional.containsMatchIn(line.text) ||
                    promotion.containsMatchIn(line.text)
            }
            // Starts with the sorted, distinct sources of the evidence boxes, then the evidence
            // lines, cut to 3000 characters.
            val evidence = buildString {
                append("[来源:")
                evidenceLines.flatMap { it.boxes }
                    .map { it.source }
                    .distinct()
                    .sorted()
                    .joinTo(this, ",")
                append("]\n")
                evidenceLines.joinTo(this, "\n") { it.text }
            }.take(3000)
            // The anchor is always added, so the list is never empty and minOf cannot throw; the
            // lowest confidence among the anchor and the price boxes becomes the record's
            // confidence.
            val priceSupportBoxes = (
                lines.filter { money.containsMatchIn(it.text) || labelledMoney.containsMatchIn(it.text) }
                    .flatMap { it.boxes } + anchor
                )
            val evidenceConfidence = priceSupportBoxes.minOf { it.confidence }

            // Reference and conditional prices are not treated as the current price. Totals
            // without a unit win; unit prices are used only when there are no totals.
            val ordinary = extracted.filterNot { it.original || it.conditional }
            val totalPrices = ordinary.filter { it.unit.isEmpty() }
            val priceSelection = totalPrices.ifEmpty { ordinary }
            val selected = priceSelection.singleOrNull()
            // Cases are checked in order, so card ambiguity outranks label ambiguity, which
            // outranks having more than one usable price.
            val result = when {
                cardVisualAmbiguous -> {
                    PriceResult(
                        price = null,
                        type = "卡片边界待核验",
                        unit = "",
                        reason = "视觉卡片中存在多个商品标题或独立价格块，区域边界待核验",
                    )
                }
                extracted.any { it.ambiguous } -> {
                    PriceResult(
                        price = null,
                        type = "价格标签归属待核验",
                        unit = "",
                        reason = "同一行多个金额之间有价格标签，标签对应金额不明确",
                    )
                }
                priceSelection.size > 1 -> {
                    PriceResult(
                        price = null,
                        type = "多价格待核验",
                        unit = "",
                        reason = "同一商品出现多个可用价格，无法确认对应关系",
                    )
                }
                // Example: amounts 12.9 (展示价) and 19.9 (原价) give price 12.9 with type "展示价（另有原价）".
                // The reason stays empty, and the record is accepted, only when evidence
                // confidence is at least 0.65.
                selected != null -> {
                    PriceResult(
                        price = selected.amount,
                        type = selected.type + extracted.filterNot { it == selected }
                            .map { it.type + if (it.unit.isNotEmpty()) "(${it.unit})" else "" }
                            .distinct()
                            .takeIf { it.isNotEmpty() }
                            ?.joinToString("、", prefix = "（另有", postfix = "）")
                            .orEmpty(),
                        unit = selected.unit,
                        reason = if (evidenceConfidence < 0.65f) {
                            "商品名或价格识别置信度较低"
                        } else {
                            ""
                        },
                    )
                }
                // Reached only when no ordinary price exists, so the single amount is a reference
                // or conditional price and always goes to review.
                extracted.size == 1 -> {
                    val only = extracted.single()
                    PriceResult(
                        price = only.amount,
                        type = only.type,
                        unit = only.unit,
                        reason = when {
                            only.original -> "仅显示原价/参考价，当前售价待核验"
                            else -> "附带优惠或会员条件，实际适用价格待核验"
                        },
                    )
                }
                // Several amounts that are all reference or conditional prices.
                extracted.isNotEmpty() -> {
                    PriceResult(
                        price = null,
                        type = "多价格待核验",
                        unit = "",
                        reason = "存在多个条件价或参考价，无法确定当前售价",
                    )
                }
                else -> {
                    PriceResult(
                        price = null,
                        type = "未识别",
                        unit = "",
                        reason = "商品区域未识别到明确货币价格",
                    )
                }
            }

            val candidate = ProductCandidate(
                name = cardText,
                variety = variety,
                spec = spec,
                price = result.price,
                priceType = result.type,
                priceUnit = result.unit,
                evidence = evidence,
                confidence = evidenceConfidence,
                reason = result.reason,
            )
            // Only the path with a single ordinary price and confidence of at least 0.65 leaves
            // the reason empty.
            if (result.reason.isEmpty()) accepted.add(candidate) else review.add(candidate)
        }
        return ParseResult(accepted, review)
    }

    /**
     * A non-empty reason sends the candidate to review.
     */
    private data class PriceResult(
        val price: BigDecimal?,
        val type: String,
        val unit: String,
        val reason: String,
    )

    /**
     * A name must contain "荔枝", be 3–160 characters long on at most three lines, and contain no
     * navigation or private wording.
     */
    private fun TextBox.isName(): Boolean {
        val value = text.trim()
        if (!value.contains("荔枝") || value.length !in 3..160 ||
            value.lines().size > 3 ||
            navigation.containsMatchIn(value) || privateText.containsMatchIn(value)
        ) {
            return false
        }
        /**
         * Text that starts with a production date is a label, not a name.
         */
        if (Regex("^\\d{1,2}月\\d{1,2}日生产").containsMatchIn(value)) return false
        if (Regex("^(荔枝\\s*(搜索|结果|推荐)|.*(搜索荔枝|荔枝的搜索结果))").containsMatchIn(value)) return false
        /**
         * Search headers are refused. A bare generic lychee word counts as a name only inside a
         * group.
         */
        return !value.matches(Regex("^(荔枝|鲜荔枝|新鲜荔枝)$")) || group.isNotBlank()
    }

    /**
     * Promotional wording makes a banner, unless the text also carries a quantity, in which case
     * it can still be a product title.
     */
    private fun String.isPromotion(): Boolean =
        contains(Regex("推荐|优惠|促销|抢购|特惠|好物|会场|专区|满减|折扣|低至|起售")) &&
            !quantity.containsMatchIn(this)

    /**
     * Applies the name, processed-keyword and production-date checks of the candidate path to a
     * stored name and its evidence together.
     */
    fun isFruitRecord(
        name: String,
        evidence: String,
    ): Boolean = name.contains("荔枝") &&
        !processed.containsMatchIn("$name\n$evidence") &&
        !Regex("^\\d{1,2}月\\d{1,2}日生产").containsMatchIn(name)

    private fun String.isVisualGroup(): Boolean = startsWith("visual-card-")

    /**
     * Prefers lychee names without processed wording, then any lychee name, then other titles.
     */
    private fun List<TextBox>.visualAnchor(): TextBox? {
        val names = filter { it.isName() }
        val directNames = names.filterNot { processed.containsMatchIn(it.text) }
            .ifEmpty { names }
        val otherTitles = filter { it.isOtherTitle() }
        val anchors = directNames.ifEmpty { otherTitles }
        if (anchors.isEmpty()) return null

        val moneyLines = filter { money.containsMatchIn(it.text) || labelledMoney.containsMatchIn(it.text) }
        // With no prices in the card, the lowest title that has a quantity and is at least 140
        // wide is chosen, or none.
        if (moneyLines.isEmpty()) {
            return anchors
                .filter { quantity.containsMatchIn(it.text) && it.right - it.left >= 140 }
                .maxByOrNull { it.top }
        }

        // Titles with no price below them are discarded. Zero or negative gaps win first, then the
        // smallest gap, then the lowest title: gaps 30 and 80 pick 30, and gaps −5 and 40 pick −5.
        return visualTitleMatches(anchors)
            .maxWithOrNull(
                compareBy<Pair<TextBox, Int>> { (_, distance) -> distance.coerceAtLeast(0) == 0 }
                    .thenBy { (_, distance) -> -distance.coerceAtLeast(0) }
                    .thenBy { (title, _) -> title.top },
            )
            ?.first
    }

    /**
     * Pairs each title with the closest price block below it in the same column, with the gap from
     * the title's bottom to the price's top; the gap can be as low as −12.
     */
    private fun List<TextBox>.visualTitleMatches(
        anchors: List<TextBox>,
    ): List<Pair<TextBox, Int>> {
        val moneyLines = filter { money.containsMatchIn(it.text) || labelledMoney.containsMatchIn(it.text) }
        val cardBottom = maxOf { it.bottom }
        val cardTop = minOf { it.top }
        val cardRight = maxOf { it.right }
        val cardLeft = minOf { it.left }
        val cardHeight = cardBottom - cardTop
        val cardWidth = cardRight - cardLeft

        // Pair each title with the nearest price block below it in roughly the same column.
        val maxAssociationDistance = maxOf(220, minOf(360, cardHeight * 35 / 100))
        // The reach is 35% of the card's height, clamped to 220–360: a height of 800 gives 280,
        // and 1200 gives 360. The left edges must lie within max(45, 15% of the card's width).
        return anchors.mapNotNull { title ->
            val nearestPrice = moneyLines
                .filter { price ->
                    price.top >= title.bottom - 12 &&
                        price.top - title.bottom <= maxAssociationDistance &&
                        abs(price.left - title.left) <= maxOf(45, cardWidth * 15 / 100)
                }
                .minByOrNull { it.top - title.bottom }
            nearestPrice?.let { title to (it.top - title.bottom) }
        }
    }

    /**
     * A card is ambiguous when two distinct titles each have their own price block, or when its
     * price boxes form separate blocks.
     */
    private fun List<TextBox>.visualAmbiguous(anchor: TextBox?): Boolean {
        anchor ?: return false
        val titles = filter { it.isName() || it.isExplicitOtherTitle() }
        val titledPairs = visualTitleMatches(titles)
        if (titledPairs.map { cleanName(it.first.text) }.distinct().size > 1) return true

        // Price boxes at or below the anchor are collected, with duplicate readings of the same
        // text merged.
        val moneyLines = mutableListOf<TextBox>()
        filter {
            it.top >= anchor.top &&
                (money.containsMatchIn(it.text) || labelledMoney.containsMatchIn(it.text))
        }.forEach { box ->
            if (moneyLines.none { it.sameReading(box) }) moneyLines.add(box)
        }

        // Two price boxes 120 or more apart vertically, or with left edges at least max(70, a
        // quarter of the card's width) apart, are treated as separate price blocks.
        val cardWidth = maxOf { it.right } - minOf { it.left }
        return moneyLines.any { price ->
            moneyLines.any { other ->
                price !== other &&
                    (
                        abs(price.top - other.top) >= 120 ||
                            abs(price.left - other.left) >= maxOf(70, cardWidth / 4)
                        )
            }
        }
    }

    /**
     * An other title counts here only with something that marks a distinct product: a quantity, a
     * volume, another product kind or processed wording.
     */
    private fun TextBox.isExplicitOtherTitle(): Boolean =
        isOtherTitle() &&
            (
                quantity.containsMatchIn(text) || volumeSpec.containsMatchIn(text) ||
                    otherProductTypes.containsMatchIn(text) || processed.containsMatchIn(text)
                )

    /**
     * Refuses titles that are too short or long, have more than two lines, carry a price,
     * navigation or private wording, or start with a field label such as a spec or price heading.
     */
    private fun TextBox.isOtherTitle(): Boolean {
        val value = text.trim()
        if (value.length !in 3..160 || value.lines().size > 2 ||
            money.containsMatchIn(value) || labelledMoney.containsMatchIn(value) ||
            navigation.containsMatchIn(value) || privateText.containsMatchIn(value) ||
            value.contains(Regex("^(规格|净含量|重量|数量|包装|产地|保质期|储存|冷藏|配送|约|每|共|单价|原价|划线|券后|会员|促销价|活动价)"))
        ) {
            return false
        }
        // Counts CJK unified ideographs and ASCII letters to judge whether the text is substantial
        // enough to be a title.
        val hanCount = Regex("[\\u4E00-\\u9FFF]").findAll(value).count()
        val latinCount = Regex("[A-Za-z]").findAll(value).count()
        val hasPackageSpec = quantity.containsMatchIn(value) || volumeSpec.containsMatchIn(value)
        // A package size with at least 2 Han characters or 4 letters is a title, whether or not it
        // is grouped.
        if (hasPackageSpec && (hanCount >= 2 || latinCount >= 4)) return true
        if (value.contains(otherProductTypes)) return true

        // Ungrouped text counts as a title only with enough Chinese or Latin characters.
        return group.isBlank() && (hanCount >= 3 || latinCount >= 5)
    }

    /**
     * Uses the first line only and cuts at a currency sign or a labelled amount: "妃子笑荔枝 500g
     * ￥29.9" becomes "妃子笑荔枝 500g". Whitespace is collapsed and the result is capped at 160
     * characters.
     */
    private fun cleanName(text: String): String =
        text.lines().first()
            .substringBefore('￥')
            .substringBefore('¥')
            .replace(
                Regex("(?:原价|划线价|参考价|券后价?|会员价?|促销价?|活动价|到手价|预估价|售价|现价)" +
                    "[:：]?\\s*[0-9].*$"),
                "",
            )
            .trim()
            .replace(Regex("\\s+"), " ")
            .take(160)

    // Same cleaned name, compatible groups, close vertically and overlapping horizontally.
    private fun TextBox.equivalentAnchor(other: TextBox): Boolean =
        cleanName(text) == cleanName(other.text) &&
            (group.isBlank() || other.group.isBlank() || group == other.group) &&
            abs(top - other.top) <=
            maxOf(18, minOf(bottom - top, other.bottom - other.top)) &&
            minOf(right, other.right) > maxOf(left, other.left)

    /**
     * True when the horizontal overlap exceeds 35% of the narrower box's width.
     */
    private fun TextBox.sameColumn(other: TextBox): Boolean =
        minOf(right, other.right) - maxOf(left, other.left) >
            minOf(right - left, other.right - other.left) * 0.35

    /**
     * Checks that the box's top lies inside the anchor's band. The band ends at the next anchor
     * below in the same column, or at most max(180, 35% of height) past the anchor's bottom.
     */
    private fun TextBox.belongsVertically(
        anchor: TextBox,
        anchors: List<TextBox>,
        height: Int,
    ): Boolean {
        val sameAssociationGroup = anchor.group.isNotEmpty() && group == anchor.group
        // Only anchors in the same column with compatible groups bound the band; anchors within 20
        // of this anchor's top bound nothing.
        val sameColumn = anchors.filter {
            it !== anchor && it.sameColumn(anchor) &&
                (anchor.group.isEmpty() || it.group.isEmpty() || it.group == anchor.group)
        }
        val nextTop = sameColumn.asSequence()
            .filter { it.top > anchor.top + 20 }
            .minOfOrNull { it.top } ?: height
        val previousBottom = sameColumn.asSequence()
            .filter { it.top < anchor.top - 20 }
            .maxOfOrNull { it.bottom } ?: 0

        // A box of the anchor's group may lie further above it unless another title of that group shares the column.
        val upper = if (sameAssociationGroup) {
            // With no rival title of the same group in the column, a same-group box may sit up to
            // a fifth of the height above the anchor; at height 2400 that is 480. Otherwise it may
            // sit at most 10 above, and never above the previous anchor's bottom.
            if (sameColumn.none { it.group == anchor.group }) {
                maxOf(0, anchor.top - height / 5)
            } else {
                maxOf(previousBottom, anchor.top - 10)
            }
        } else {
            maxOf(previousBottom, anchor.top - 10)
        }
        // At height 2400 the band extends at most 840 past the anchor's bottom.
        val lower = minOf(nextTop, anchor.bottom + maxOf(180, height * 35 / 100))
        return top >= upper && top < lower
    }

    /**
     * Boxes that overlap are cheap: their centre distance is divided by 3, so 90 counts as 30.
     * Gaps between boxes that do not overlap count in full, capped at the width.
     */
    private fun TextBox.horizontalDistance(anchor: TextBox, width: Int): Int {
        val overlap = minOf(right, anchor.right) - maxOf(left, anchor.left)
        val centerDistance = abs((left + right) / 2 - (anchor.left + anchor.right) / 2)
        return if (overlap > 0) centerDistance / 3 else minOf(width, centerDistance)
    }

    /**
     * Builds the anchor's column from row neighbours: anchors whose tops are within 80 and whose
     * left edges are at least min(200, width/5) away.
     */
    private fun TextBox.belongsHorizontally(
        anchor: TextBox,
        anchors: List<TextBox>,
        width: Int,
    ): Boolean {
        val neighbours = anchors.filter {
            it !== anchor && abs(it.top - anchor.top) <= 80 &&
                abs(it.left - anchor.left) >= minOf(200, width / 5)
        }
        val previous = neighbours.filter { it.left < anchor.left }.maxByOrNull { it.left }
        val next = neighbours.filter { it.left > anchor.left }.minByOrNull { it.left }
        // A column edge is the midpoint of the gap to the neighbour, or 40 inside the neighbour's
        // edge when the two overlap: a previous right of 500 and an anchor left of 560 give a
        // start of 530.
        val start = if (previous == null) 0 else if (previous.right <= anchor.left) {
            (previous.right + anchor.left) / 2
        } else {
            anchor.left - 40
        }
        val end = if (next == null) width else if (anchor.right <= next.left) {
            (anchor.right + next.left) / 2
        } else {
            next.left - 40
        }
        if (end <= start) return false
        val center = (left + right) / 2
        if (center !in start until end) return false
        // Price-like boxes, including bare digits and currency signs, must also have at least 75%
        // of their width inside the column, so prices straddling two cards are not claimed.
        val monetary = money.containsMatchIn(text) || labelledMoney.containsMatchIn(text) || text.matches(Regex("[¥￥0-9.]+"))
        val overlap = maxOf(0, minOf(right, end) - maxOf(left, start))
        return !monetary || overlap >= (right - left) * 0.75
    }

    /**
     * One assembled visual row; top is the smallest top among its boxes.
     */
    private data class Line(
        val text: String,
        val top: Int,
        val boxes: List<TextBox>,
    )

    /**
     * A box joins the most recent row whose first box has a vertical centre within max(8, half the
     * smaller height) of its own; otherwise it starts a new row.
     */
    private fun lines(boxes: List<TextBox>): List<Line> {
        val rows = mutableListOf<MutableList<TextBox>>()
        boxes.sortedWith(compareBy<TextBox> { (it.top + it.bottom) / 2 }.thenBy { it.left })
            .forEach { box ->
                val row = rows.asReversed().firstOrNull { row ->
                    val anchor = row.first()
                    abs((anchor.top + anchor.bottom) / 2 - (box.top + box.bottom) / 2) <=
                        maxOf(8, minOf(anchor.bottom - anchor.top, box.bottom - box.top) / 2)
                }
                if (row == null) rows.add(mutableListOf(box)) else row.add(box)
            }
        /**
         * Within a row, repeated readings keep only the more confident box, and the rest are
         * joined left to right.
         */
        return rows.map { row ->
            val sorted = row.sortedBy { it.left }
                .fold(mutableListOf<TextBox>()) { accepted, box ->
                    val duplicateIndex = accepted.indexOfFirst { it.sameReading(box) }
                    if (duplicateIndex < 0) accepted += box else if (
                        box.confidence > accepted[duplicateIndex].confidence
                    ) {
                        accepted[duplicateIndex] = box
                    }
                    accepted
                }
                .sortedBy { it.left }
            Line(sorted.assemble(), sorted.minOf { it.top }, sorted)
        }.sortedBy { it.top }
    }

    /**
     * Two boxes read the same when they have identical text, compatible groups, close centres and
     * an overlap of at least 80% of the smaller area.
     */
    private fun TextBox.sameReading(other: TextBox): Boolean {
        if (text != other.text || (group.isNotBlank() && other.group.isNotBlank() && group != other.group)) return false
        val overlapWidth = maxOf(0, minOf(right, other.right) - maxOf(left, other.left))
        val overlapHeight = maxOf(0, minOf(bottom, other.bottom) - maxOf(top, other.top))
        if (overlapWidth == 0 || overlapHeight == 0) return false
        // The areas are computed as Long so that large boxes do not overflow Int.
        val area = (right - left).toLong() * (bottom - top)
        val otherArea = (other.right - other.left).toLong() * (other.bottom - other.top)
        val overlap = overlapWidth.toLong() * overlapHeight
        // These compare sums of edges, so the centres themselves may differ by at most half the
        // stated tolerance.
        val centersClose = abs(left + right - (other.left + other.right)) <=
            maxOf(6, minOf(right - left, other.right - other.left) / 2) &&
            abs(top + bottom - (other.top + other.bottom)) <=
            maxOf(6, minOf(bottom - top, other.bottom - other.top) / 2)
        return centersClose && overlap >= minOf(area, otherArea) * 0.80
    }

    /**
     * Joins box texts with single spaces, except that a currency-sign box absorbs the numeric
     * boxes right after it.
     */
    private fun List<TextBox>.assemble(): String = buildString {
        var index = 0
        while (index < size) {
            val box = this@assemble[index]
            // A following digit box is glued on while its gap to the previous piece is at most
            // max(32, that piece's height), so "¥", "12" and ".9" become "¥12.9".
            if (box.text == "¥" || box.text == "￥") {
                append(box.text)
                var previous = box
                index++
                while (index < this@assemble.size &&
                    this@assemble[index].text.matches(Regex("[0-9.]+")) &&
                    this@assemble[index].left - previous.right <=
                    maxOf(32, previous.bottom - previous.top)
                ) {
                    append(this@assemble[index].text)
                    previous = this@assemble[index]
                    index++
                }
            } else {
                append(box.text)
                index++
            }
            if (index < this@assemble.size) append(' ')
        }
    }

    /**
     * Returns the card title's quantity if it has one, otherwise the first quantity on a line with
     * no currency amount and no per-weight price. Spaces are removed, and "未注明" is returned when
     * nothing matches.
     */
    private fun extractSpec(
        cardText: String,
        lines: List<Line>,
    ): String {
        val inCard = quantity.find(cardText)?.value?.trim()
        if (inCard != null) return inCard.replace(Regex("\\s+"), "")
        return lines.asSequence()
            .filterNot {
                it.text.contains(money) ||
                    it.text.contains(Regex("[/／]\\s*(?:斤|公斤|千克|克|kg|g)"))
            }
            .mapNotNull { quantity.find(it.text)?.value?.trim() }
            .firstOrNull()
            ?.replace(Regex("\\s+"), "")
            ?: "未注明"
    }

    /**
     * type is the display label; conditional and original drive price selection in parse;
     * ambiguous forces review.
     */
    private data class Price(
        val amount: BigDecimal,
        val type: String,
        val unit: String,
        val conditional: Boolean,
        val original: Boolean,
        val ambiguous: Boolean,
    )

    /**
     * Labelled amounts are read only when the text has no currency-sign amount at all.
     */
    private fun prices(text: String): List<Price> {
        val matches = (
            money.findAll(text).toList().ifEmpty { labelledMoney.findAll(text).toList() }
            )
        return buildList {
            for (match in matches) {
                // Removes the spaces the pattern allows around the decimal point before
                // converting; unparsable, non-positive or above-100000 amounts are skipped.
                val amount = match.groupValues[1].replace(Regex("\\s+"), "").toBigDecimalOrNull()
                    ?: continue
                if (amount.signum() <= 0 || amount > BigDecimal("100000")) continue
                // The prefix runs from the end of the previous amount to the start of this
                // amount's digits, so a labelled match keeps its own label in the prefix.
                val previous = matches.lastOrNull { it.range.last < match.range.first }
                val prefix = text.substring(
                    startIndex = previous?.range?.last?.plus(1) ?: 0,
                    endIndex = match.groups[1]?.range?.first ?: match.range.first,
                )
                val suffix = text.substring(match.range.last + 1)
                // The unit must start the suffix: "¥12.9/斤" gives "/斤" and the type 单位价.
                val unitMatch = unit.find(suffix)
                val priceUnit = unitMatch
                    ?.let { "/" + it.groupValues[1].plus(it.groupValues[2]).replace(Regex("\\s+"), "") }
                    .orEmpty()

                // A condition or original-price label between two amounts leaves its owner unclear.
                val nextMatch = matches.firstOrNull { it.range.first > match.range.last }
                // If a condition or reference label sits between this amount and the next one, it
                // could belong to either, so this amount is flagged ambiguous.
                val hasAdjacentPrice = nextMatch != null
                val gapBeforeNextPrice = if (hasAdjacentPrice) {
                    text.substring(match.range.last + 1, nextMatch.range.first)
                } else {
                    ""
                }
                val ambiguous = hasAdjacentPrice &&
                    (gapBeforeNextPrice.contains(conditional) || gapBeforeNextPrice.contains(original))
                // A label right after an amount is used only for the last amount on the line, for
                // example "¥9.9 券后".
                val adjacentLabel = if (hasAdjacentPrice) {
                    ""
                } else {
                    suffix.takeIf {
                        it.contains(Regex("^\\s*(?:券后|会员|原价|划线价|参考价|促销|特价|活动价|到手价|预估价)"))
                    }?.take(18).orEmpty()
                }
                // Only the last 18 characters before the amount, plus any trailing label, decide
                // its type.
                val contextBefore = prefix.takeLast(18) + adjacentLabel
                val isOriginal = original.containsMatchIn(contextBefore)
                val isConditional = conditional.containsMatchIn(contextBefore) || ambiguous
                // Reference labels take precedence, then ambiguity, coupon, member, other
                // conditions, promotion and unit; anything else is a plain display price.
                val type = when {
                    isOriginal -> when {
                        contextBefore.contains("划线") -> "划线价"
                        contextBefore.contains("参考") -> "参考价"
                        else -> "原价"
                    }
                    ambiguous -> "标签归属待核验"
                    contextBefore.contains("券后") -> "券后价"
                    contextBefore.contains("会员") -> "会员价"
                    isConditional -> "条件价"
                    promotion.containsMatchIn(contextBefore) -> "促销价"
                    priceUnit.isNotEmpty() -> "单位价"
                    else -> "展示价"
                }
                add(Price(amount, type, priceUnit, isConditional, isOriginal, ambiguous))
            }
        }
    }
}
