/*
 * Turns a grocery listing into a checked product record: it reads the fruit kind, brand, variety,
 * origin, net weight and price from the listing card, OCR text boxes and price observations. OCR
 * boxes become attributes in `ocrAttributes`, either from one box holding a field and its value or
 * from a label box with a single value box to its right; `ocrFieldRereads` returns crop rectangles
 * for field reads too weak to keep. `merge` keeps only trusted attributes and settles each field
 * through a fixed order of fallbacks, adding a reason whenever sources disagree. `priceDisplay`
 * then formats the chosen price. Every comparison runs on the text from `normal`, so casing and
 * full-width forms don't split matches.
 */
package com.teldavo.lychee.model

import java.math.BigDecimal
import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no mutable state. Each method works only on its arguments and the constant tables below,
 * so calls can come in any order.
 */
object HemaProductParser {
    /**
     * Brand fields get their own limits: a brand label box needs a score of at least 0.8 and a
     * brand value at least 0.95. Every other field uses 0.9 for both, through `labelThreshold` and
     * `valueThreshold`.
     */
    private const val brandLabelThreshold = 0.8f
    private const val brandValueThreshold = 0.95f
    private const val packUnits = ""
    private const val specPart = ""
    private const val weightUnits = ""

    /**
     * Gives the canonical comparison form: NFKC folds full-width and compatibility characters,
     * then the regex removal and lowercasing run. Two strings that differ only in those ways
     * compare equal.
     */
    private fun normal(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKC)
        .replace(Regex(""), "")
        .lowercase()

    /**
     * Compares field labels against the key sets. It uses the `normal` form with the trailing
     * characters trimmed, so a label that ends in its separator still matches its key.
     */
    private fun key(value: String) = normal(value).trimEnd(*charArrayOf())

    private val emptyValues = setOf(
        "", "-", "--", "", "——", "/", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    )

    /**
     * A value counts as present only when its normalized form is not one of the placeholder
     * spellings in `emptyValues`.
     */
    private fun nonempty(value: String) = normal(value) !in emptyValues

    /**
     * Matches hedged wording such as random, not fixed, not stated, unknown, to be confirmed,
     * possibly, see or subject to, a bare "or", and a trailing "etc." A value with any of these is
     * never used as a definite parameter or as a variety.
     */
    private val uncertain = (
        """随机|不固定|未(?:注明|标注|明确|提供)|不详|待(?:定|确认|核验)|可能|""" +
            """详?见|以.+为准|或|等(?:品种)?$"""
        ).toRegex()

    private val parameterInstructions = "".toRegex()

    /**
     * True only when the value is present, carries no hedge word and matches no instruction
     * pattern. Brand and origin values must pass this before `merge` uses them.
     */
    private fun definiteParameter(value: String) = nonempty(value) &&
        !uncertain.containsMatchIn(value) &&
        !parameterInstructions.containsMatchIn(value)

    // 按标准化后的写法去重，保留首次出现的原文
    private fun unique(values: List<String>): List<String> = values.distinctBy { normal(it) }

    /**
     * Finds title wording for random varieties, random naming or shipping, or mixed or other
     * varieties. When no detail field names a variety, `merge` clears the variety if this matches.
     */
    private val uncertainTitleName = (
        """随机(?:品种|称呼|发货|选品)|(?:品种|商品称呼)(?:随机|不固定|不详)|""" +
            """(?:或|混合)(?:其他|其它|多)?品种"""
        ).toRegex()

    private val weightWord = "".toRegex(RegexOption.IGNORE_CASE)
    private val tailSpec = Regex("", RegexOption.IGNORE_CASE)

    /**
     * `start` is inclusive and `end` is exclusive, both indices into the normalized text. Two
     * words overlap when each starts before the other ends.
     */
    private data class FruitWord(val start: Int, val end: Int, val fruit: String)

    private val exactWeight = "".toRegex(RegexOption.IGNORE_CASE)
    /**
     * `unit` accepts only the members of this set, so a price whose unit is missing here is
     * rejected by `priceRank` and `priceDisplay`.
     */
    private val salesUnits = (weightUnits.split("|") + listOf("", "", "", "", "", "", "")).toSet()

    private val originalKinds = setOf("", "", "", "", "")
    private val regularKinds = setOf("", "", "", "")
    private val displayKinds = setOf("", "", "", "", "")
    private val ordinaryScopes = setOf("", "", "", "", "", "", "", "", "", "", "", "", "")
    /**
     * Prices limited to new customers, first orders, first-time buyers, members or targeted
     * offers. `priceRank` drops any price whose scope matches, whatever its kind.
     */
    private val restricted = (
        """新人|新客|首单|首购|新用户|首次(?:下单|购买)|会员|专享|定向"""
        ).toRegex()
    private val processed = "".toRegex()

    private val varieties = mapOf(
        "" to listOf(
            "", "", "", "", "", "", "",
            "", ""
        ),
        "" to listOf("", "", "", "", "", "")
    )

    private val tradeNamesByFruit = mapOf(
        "" to listOf(
            "", "", "", "", "", "", ""
        )
    )

    /**
     * These trade names are also added to one fruit's aliases. `matchesKeyword` treats them as
     * literal keywords, not as generic fruit names.
     */
    private val tradeNames = tradeNamesByFruit.getValue("")

    /**
     * Maps each fruit kind to the aliases that identify it in text. The keys also join
     * `nonVarieties`, so a bare fruit name is never taken as a variety.
     */
    private val fruitAliases = linkedMapOf(
        "" to listOf(""),
        "" to listOf("", ""),
        "" to listOf("") + tradeNames,
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf("", ""),
        "" to listOf(""),
        "" to listOf("", "", "", "", ""),
        "" to listOf("", "", "", ""),
        "" to listOf("", "", "", "", "", ""),
        "" to listOf("", ""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf("", "", "", ""),
        "" to listOf(""),
        "" to listOf("", ""),
        "" to listOf("", ""),
        "" to listOf(""),
        "" to listOf("", "", "", ""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf("", "", ""),
        "" to listOf("", "", ""),
        "" to listOf("", ""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf("", ""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf(""),
        "" to listOf("")
    )

    /**
     * Per-fruit variety names used to recognize and canonicalize varieties. In Kotlin map `plus`,
     * an entry on the right replaces the entry from `varieties` with the same key, so the two
     * lists are not combined.
     */
    private val fruitVarietyNames = varieties + mapOf(
        "" to listOf("", "", "", "", "", "", ""),
        "" to listOf("", "", "", "", ""),
        "" to listOf("", "", "", "", ""),
        "" to listOf("", "", "", "", "", ""),
        "" to listOf("", ""),
        "" to listOf("", ""),
        "" to listOf("", "", "", "", "", "", "", "", ""),
        "" to listOf("", "", ""),
        "" to listOf("", "", ""),
        "" to listOf("", ""),
        "" to listOf("", "", "")
    )

    /**
     * Joins the aliases longest first. In regex alternation the longer alias then wins where a
     * shorter one is its prefix.
     */
    private val fruitWords = fruitAliases.values.flatten()
        .sortedByDescending { it.length }
        .joinToString("|") { Regex.escape(it) }

    /**
     * Built from every fruit alias. `isFreshFruit` uses it to reject processed goods named
     * together with a fruit.
     */
    private val processedFruit = Regex("" + fruitWords + ")|(?:" + fruitWords + "")

    /**
     * Pairs every alias and every variety name with its fruit as a literal pattern over normalized
     * text. Finding a variety name therefore also identifies its fruit.
     */
    private val fruitPatterns: List<Pair<String, Regex>> =
        (fruitAliases.entries + fruitVarietyNames.entries).flatMap { entry ->
            entry.value.map { Pair(entry.key, Regex(Regex.escape(normal(it)))) }
        }

    /**
     * Collects every alias and variety match and drops one excluded case. It sorts by length
     * descending, then by start, and greedily keeps only matches that overlap none already kept.
     * It returns a fruit only when all kept matches name the same fruit. If a longer variety
     * covers a shorter alias at the same place, only the longer counts. If a title names two
     * different fruits in separate places, the result is empty.
     */
    fun fruitKind(value: String): String {
        val view = normal(value)
        return fruitPatterns.flatMap { (fruit, pattern) ->
            pattern.findAll(view).map { FruitWord(it.range.first, it.range.last + 1, fruit) }.toList()
        }.filterNot {
            it.fruit == "" && view.startsWith("", it.start) && !view.startsWith("", it.start)
        }.sortedWith(compareByDescending<FruitWord> { it.end - it.start }.thenBy { it.start })
            // 重叠的水果词只保留排序靠前（最长）的一个
            .fold(emptyList<FruitWord>()) { accepted, word ->
                if (accepted.any { word.start < it.end && it.start < word.end }) accepted else accepted + word
            }.map { it.fruit }.distinct().singleOrNull().orEmpty()
    }

    /**
     * Checks whether a product name fits a search keyword. The name must resolve to exactly one
     * fruit, otherwise the answer is false.
     */
    fun matchesKeyword(name: String, keyword: String): Boolean {
        val actual = fruitKind(name).ifEmpty { return false }
        val query = normal(keyword).ifEmpty { return false }
        // The keyword counts as generic only when it equals an alias of exactly one fruit. An
        // alias shared by two fruits gives null here and falls through to the literal check.
        val generic = fruitAliases.filterValues { values -> values.any { normal(it) == query } }
            .keys.singleOrNull()
        // A generic fruit name matches any product of that fruit, even when the exact word is
        // absent from the title. A trade name must instead appear literally.
        if (generic != null && query !in tradeNames.map(::normal)) {
            return actual == generic
        }
        val expected = fruitKind(keyword)
        // For a non-generic keyword, any fruit it names must equal the product's fruit. The
        // normalized name must also contain the keyword as written.
        return (expected.isEmpty() || actual == expected) && normal(name).contains(query)
    }

    /**
     * Strips a leading slash and one fixed prefix, then returns the result only if it is a known
     * sales unit. Any other text gives an empty unit.
     */
    private fun unit(value: String): String {
        val clean = normal(value).removePrefix("/").removePrefix("")
        return clean.takeIf { it in salesUnits }.orEmpty()
    }

    /**
     * Replaces a value with the fruit's listed variety spelling when it equals that name, alone or
     * followed by the fruit word, under normalization. Otherwise the value comes back unchanged.
     */
    private fun canonical(value: String, fruit: String): String {
        return fruitVarietyNames[fruit].orEmpty().firstOrNull { name ->
            normal(value) == normal(name) || normal(value) == normal(name + fruit)
        } ?: value
    }

    /**
     * Words that must never be read as a variety, together with every fruit kind.
     */
    private val nonVarieties = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", ""
    ) + fruitAliases.keys

    /**
     * Splits a field value into variety candidates. If the whole value is hedged, nothing is
     * returned, not even the clear parts. Each part must be present, not a non-variety, not a
     * brand or origin word from `forbidden`, at most 80 characters long, free of weight words, and
     * must match the first character test while failing the second.
     */
    private fun fieldValues(value: String, forbidden: Set<String> = emptySet()): List<String> {
        if (uncertain.containsMatchIn(value)) return emptyList()
        return value.split("".toRegex())
            .map { it.trim() }
            .filter { part ->
                nonempty(part) &&
                    normal(part) !in nonVarieties &&
                    normal(part) !in forbidden &&
                    part.length <= 80 &&
                    !weightWord.containsMatchIn(part) &&
                    "".toRegex().containsMatchIn(part) &&
                    !"".toRegex().containsMatchIn(part)
            }
    }

    /**
     * Finds this fruit's trade names in the normalized value. Overlaps resolve as in `fruitKind`,
     * longest first and then earliest. The survivors come back in text order with duplicates
     * removed.
     */
    private fun trades(value: String, fruit: String): List<String> {
        val view = normal(value)
        return tradeNamesByFruit[fruit].orEmpty().flatMap { trade ->
            Regex(Regex.escape(normal(trade))).findAll(view)
                .map { Triple(it.range.first, it.range.last + 1, trade) }.toList()
        }.sortedWith(compareByDescending<Triple<Int, Int, String>> { it.second - it.first }.thenBy { it.first })
            .fold(emptyList<Triple<Int, Int, String>>()) { accepted, match ->
                // 同一段文字只计一个商品名
                if (accepted.none { match.first < it.second && it.first < match.second }) {
                    accepted + match
                } else {
                    accepted
                }
            }.sortedBy { it.first }.map { it.third }.let(::unique)
    }

    /**
     * `text` is the folded text without whitespace. `indices[i]` is the position in the original
     * string of the character that produced `text[i]`.
     */
    private data class TextView(val text: String, val indices: List<Int>)

    /**
     * `status` records where a variety word came from. `merge` branches on it, and it is also
     * printed in the evidence. `source` and `evidence` are carried along only for the report.
     */
    private data class VarietyWord(
        val value: String,
        val status: String,
        val source: String,
        val evidence: String
    )

    /**
     * Collects variety words from a title in three passes. First come labeled segments in the NFKC
     * text, not lowercased: group 2 is cut at the first separator and then at any weight word.
     * Next come listed variety names, non-overlapping and in text order. Last come trade names. A
     * word from a later pass is added only if no earlier word has the same normalized value, so
     * the earliest status wins.
     */
    private fun titleWords(name: String, fruit: String, evidence: String = name): List<VarietyWord> {
        val words = mutableListOf<VarietyWord>()
        val view = normal(name)
        Regex("").findAll(Normalizer.normalize(name, Normalizer.Form.NFKC)).forEach { match ->
            val text = Regex("").split(match.groupValues[2], 2)[0]
            val value = weightWord.split(text, 2)[0].trim(*charArrayOf())
            fieldValues(value).forEach {
                words.add(VarietyWord(canonical(it, fruit), "", "", evidence))
            }
        }
        /**
         * `IntRange` here is inclusive, hence the `<=` overlap test below. It is equivalent to the
         * exclusive-end test in `trades`.
         */
        val matches = fruitVarietyNames[fruit].orEmpty().flatMap { variety ->
            Regex(Regex.escape(normal(variety))).findAll(view).map { it.range to variety }.toList()
        }.sortedWith(
            compareByDescending<Pair<IntRange, String>> { it.first.last - it.first.first }
                .thenBy { it.first.first }
        )
            .fold(emptyList<Pair<IntRange, String>>()) { accepted, match ->
                // 品种词重叠时只保留排序靠前的一个，避免同一段文字计数两次
                if (accepted.none { match.first.first <= it.first.last && it.first.first <= match.first.last }) {
                    accepted + match
                } else {
                    accepted
                }
            }.sortedBy { it.first.first }.map { it.second }
        matches.distinct().forEach { variety ->
            if (words.none { normal(it.value) == normal(variety) }) {
                words.add(VarietyWord(variety, "", "", evidence))
            }
        }

        trades(name, fruit).forEach { variety ->
            if (words.none { normal(it.value) == normal(variety) }) {
                words.add(VarietyWord(variety, "", "", evidence))
            }
        }
        return words
    }

    /**
     * Rejects the listing when processed-goods markers appear anywhere in the name plus evidence.
     * It then applies the name and evidence checks and requires the name alone to resolve to
     * exactly one fruit. The final expression decides the rest.
     */
    fun isFreshFruit(name: String, evidence: String = ""): Boolean {
        val whole = normal(name + "" + evidence)
        if (processed.containsMatchIn(whole) ||
            processedFruit.containsMatchIn(whole) ||
            "".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(whole)
        ) return false
        if (name.contains("") || evidence.trim() == "") return false

        if (fruitKind(name).isEmpty()) return false

        return !name.contains("") ||
            name.contains("") ||
            "".toRegex().containsMatchIn(whole)
    }

    /**
     * A box is a field label only when it is a single line and its trimmed text, minus trailing
     * separators, equals a known field key exactly. Any extra text makes it a candidate value or
     * an inline field instead.
     */
    private fun ocrLabel(line: TextBox): String? {
        if ('\n' in line.text || '\r' in line.text) return null
        val label = line.text.trim().trimEnd(*charArrayOf()).trim()
        return label.takeIf { it in ocrFieldKeys }
    }

    /**
     * Used for the title-word pass. NaN and infinity fail `isFinite`, and any score below 0.9 is
     * rejected.
     */
    private fun ocrConfidence(line: TextBox) =
        line.confidence.isFinite() && line.confidence in 0.9f..1f

    /**
     * Rejects null, NaN, infinite scores and anything outside minimum..1, so a score above 1 fails
     * as well.
     */
    private fun validScore(score: Float?, minimum: Float) =
        score != null && score.isFinite() && score in minimum..1f

    private fun labelThreshold(field: String): Float = if (key(field) in brandKeys) brandLabelThreshold else 0.9f

    private fun valueThreshold(field: String): Float =
        if (key(field) in brandKeys) brandValueThreshold else 0.9f

    /**
     * Brand attributes from OCR-labeled sources must prove both halves of the read. Any other
     * attribute needs only its own confidence of at least 0.9. For example, a brand label at 0.85
     * with a value at 0.96 passes. The same label with a value at 0.94 fails the brand value
     * limit.
     */
    private fun trustedAttribute(attribute: HemaAttribute): Boolean =
        if (key(attribute.key) in brandKeys && attribute.source.startsWith("")) {
            // `ocrAttributes` builds inline brand attributes with the label score equal to the
            // value score, so this equality holds only for attributes made that way.
            if (attribute.recognitionFromSingleBox) {
                // 标签与值同框时只有一个识别分，必须与标签识别分一致
                validScore(attribute.confidence, valueThreshold(attribute.key)) &&
                    attribute.labelRecognitionConfidence == attribute.confidence
            } else {
                validScore(attribute.labelRecognitionConfidence, labelThreshold(attribute.key)) &&
                    validScore(attribute.confidence, valueThreshold(attribute.key))
            }
        } else {
            validScore(attribute.confidence, 0.9f)
        }

    /**
     * Boxes from different sources or groups never pair, even when they sit side by side.
     */
    private fun ocrContext(a: TextBox, b: TextBox) =
        a.source == b.source && a.group == b.group

    /**
     * Both boxes need positive size. The taller may be at most 1.8 times the shorter, their
     * vertical overlap at least 75% of the shorter, and their centers close. Comparing top+bottom
     * sums against half the taller height allows a center gap of a quarter of the taller. For
     * example, boxes at 0..20 and 2..22 overlap by 18 against a needed 15, and their sums differ
     * by 4 against a limit of 10, so they share a row.
     */
    private fun ocrSameRow(a: TextBox, b: TextBox): Boolean {
        val aHeight = a.bottom - a.top
        val bHeight = b.bottom - b.top
        if (aHeight <= 0 || bHeight <= 0 || a.right <= a.left || b.right <= b.left) return false
        val shorter = min(aHeight, bHeight)
        val taller = max(aHeight, bHeight)
        val overlap = min(a.bottom, b.bottom) - max(a.top, b.top)
        return taller <= 1.8f * shorter && overlap >= 0.75f * shorter &&
            abs(a.top.toDouble() + a.bottom - (b.top.toDouble() + b.bottom)) <= 0.5 * taller
    }

    /**
     * The value must start at or after the label's right edge, with a gap of at most six times the
     * taller box's height. A label 20 high reaches 120 units to the right. Long arithmetic keeps
     * the difference from overflowing `Int`.
     */
    private fun ocrRightValue(label: TextBox, value: TextBox) =
        ocrContext(label, value) && ocrSameRow(label, value) &&
            value.left >= label.right &&
            value.left.toLong() - label.right <= 6L * max(
                label.bottom - label.top,
                value.bottom - value.top
            )

    /**
     * A value must be non-blank, at most 80 characters after trimming and a single line. It must
     * not contain marketing words or another field name, so one box holding two fields is
     * rejected.
     */
    private fun ocrValue(value: String) = value.isNotBlank() && value.trim().length <= 80 &&
        '\n' !in value && '\r' !in value &&
        !ocrMarketing.containsMatchIn(value) &&
        !ocrEmbeddedField.containsMatchIn(value)

    /**
     * Returns the indices of every other non-blank box that sits to the right of the box at
     * `index`. Callers require exactly one.
     */
    private fun ocrRightCandidates(lines: List<TextBox>, index: Int): List<Int> =
        lines.indices.filter {
            it != index && lines[it].text.isNotBlank() &&
                ocrRightValue(lines[index], lines[it])
        }

    /**
     * Marketing and recommendation wording, such as recommended, you may like, more, other,
     * random, promotion, flash sale, discount, from, compare. Boxes with these, or next to them,
     * are not product facts.
     */
    private val ocrMarketing = (
        """推荐|猜你喜欢|为你精选|更多|其它|其他|随机|促销|抢购|特惠|好物|会场|专区|""" +
            """满减|折扣|低至|起售|对比|比较"""
        ).toRegex()

    private val ocrMarketingContext = "".toRegex(RegexOption.IGNORE_CASE)

    /**
     * A box counts as marketing when its own text has such words, when its source and group
     * context matches, or when a box paired with it on either side has such words. That last case
     * makes this quadratic in the number of boxes.
     */
    private fun ocrMarketingLine(lines: List<TextBox>, index: Int): Boolean =
        ocrMarketing.containsMatchIn(lines[index].text) ||
            ocrMarketingContext.containsMatchIn("${lines[index].source} ${lines[index].group}") ||
            lines.any {
                (ocrRightValue(lines[index], it) || ocrRightValue(it, lines[index])) &&
                    ocrMarketing.containsMatchIn(it.text)
            }

    /**
     * A box can be re-read only when both split scores are present and in range, with detection at
     * least 0.5. A box with only the combined confidence is never returned for re-reading.
     */
    private fun ocrRereadable(line: TextBox) =
        line.detectionConfidence?.let { it.isFinite() && it in 0.5f..1f } == true &&
            line.recognitionConfidence?.let { it.isFinite() && it in 0f..1f } == true

    /**
     * Finds fields whose boxes were detected but read too weakly to keep, and returns a crop for
     * re-recognition. A zero or negative image size gives no crops. Inline boxes and label boxes
     * follow separate rules, and the joined list is deduplicated and sorted by key, then top, then
     * left, so output order does not depend on box order.
     */
    fun ocrFieldRereads(lines: List<TextBox>, width: Int, height: Int): List<HemaFieldReread> {
        if (width <= 0 || height <= 0) return emptyList()
        val fields = lines.mapIndexedNotNull { index, line -> ocrLabel(line)?.let { index to it } }
        val inlineMatches = lines.mapIndexedNotNull { index, line ->
            ocrInlineField.matchEntire(line.text.trim())?.let { index to it }
        }
        // Each inline box is its own row, and each label row also holds all its right-hand
        // candidates. `ocrFieldRereadsBounds` uses these rows to keep a crop from reaching into a
        // neighboring field.
        val fieldRows = inlineMatches.map { (index, _) -> listOf(index) } +
            fields.map { (index, _) -> listOf(index) + ocrRightCandidates(lines, index) }
        return inlineMatches.mapNotNull { (index, match) ->
            val line = lines[index]
            // An inline box that already passes `ocrFieldConfidence` was read well enough for
            // `ocrAttributes`, so it needs no re-read.
            if (!ocrRereadable(line) ||
                ocrFieldConfidence(line, valueThreshold(match.groupValues[1])) != null ||
                ocrMarketingLine(lines, index)
            ) {
                return@mapNotNull null
            }
            val text = line.text
            if (('\n' in text || '\r' in text) ||
                !ocrValue(match.groupValues[2].trim())
            ) {
                return@mapNotNull null
            }
            ocrFieldRereadsBounds(height, fieldRows, width, lines, listOf(index))?.let {
                HemaFieldReread(match.groupValues[1], it)
            }
        }.plus(fields.mapNotNull { (field, label) ->
            val line = lines[field]
            if (!ocrRereadable(line) || ocrMarketingLine(lines, field)) return@mapNotNull null
            // 右侧只能有唯一候选值，且该值只落在一个标签右侧
            val targetIndex = ocrRightCandidates(lines, field).singleOrNull() ?: return@mapNotNull null
            val value = lines[targetIndex]
            if (!ocrRereadable(value) || ocrMarketingLine(lines, targetIndex) ||
                ocrLabel(value) != null || ocrInlineField.matches(value.text.trim()) ||
                !ocrValue(value.text) || fields.count { ocrRightValue(lines[it.first], value) } != 1
            ) {
                return@mapNotNull null
            }
            // When both label and value already pass their limits, `ocrAttributes` uses the pair
            // as it is. A crop is returned only when at least one side is weak.
            if (ocrFieldConfidence(line, labelThreshold(label)) != null &&
                ocrFieldConfidence(value, valueThreshold(label)) != null
            ) {
                return@mapNotNull null
            }
            ocrFieldRereadsBounds(height, fieldRows, width, lines, listOf(field, targetIndex))?.let {
                HemaFieldReread(label, it)
            }
        }).distinct().sortedWith(
            compareBy<HemaFieldReread> { it.key }
                .thenBy { it.bounds.top }
                .thenBy { it.bounds.left }
        )
    }

    /**
     * Returns the padded union of the chosen boxes, or null when a box leaves the image or has no
     * area. Padding is half the tallest chosen box, rounded up: a height of 15 gives 7 + 1 = 8.
     * Left and right padding are only clamped to the image. Top and bottom are also limited by
     * other field rows.
     */
    private fun ocrFieldRereadsBounds(
        height: Int,
        fieldRows: List<List<Int>>,
        width: Int,
        lines: List<TextBox>,
        indices: List<Int>
    ): HemaRect? {
        val selected = indices.map(lines::get)
        if (selected.any {
                it.left < 0 || it.top < 0 || it.right > width || it.bottom > height ||
                    it.right <= it.left || it.bottom <= it.top
            }
        ) return null

        val left = selected.minOf { it.left }
        val top = selected.minOf { it.top }
        val right = selected.maxOf { it.right }
        val bottom = selected.maxOf { it.bottom }
        val selectedHeight = selected.maxOf { it.bottom - it.top }
        // 四周留出半个最高框高度的边距
        val padding = selectedHeight / 2 + selectedHeight % 2
        // Long arithmetic prevents overflow before clamping to the image edges.
        var paddedTop = (top.toLong() - padding).coerceAtLeast(0).toInt()
        var paddedBottom = (bottom.toLong() + padding).coerceAtMost(height.toLong()).toInt()
        // 其他字段行只能收窄上下边界；与所选框纵向重叠则放弃裁剪
        val insideField = fieldRows.filter { !it.first().let(indices::contains) }.all { row ->
            val fieldLines = row.map(lines::get).filter {
                it.right > it.left && it.bottom > it.top
            }
            if (fieldLines.isEmpty()) return@all true
            val fieldTop = fieldLines.minOf { it.top }
            val fieldBottom = fieldLines.maxOf { it.bottom }
            // A row lying wholly above the selection can only lower the top edge. For example,
            // with the selection top at 100 and padding 8, the crop would start at 92. A row
            // ending at 95 moves it to 95.
            if (fieldBottom <= top) {
                paddedTop = max(paddedTop, fieldBottom)
                return@all true
            }
            // A row that is not wholly above and starts before the selection's bottom overlaps it
            // vertically. No crop can then avoid it, so the whole result is null.
            if (fieldTop < bottom) {
                return@all false
            }
            paddedBottom = min(paddedBottom, fieldTop)
            true
        }
        if (!insideField) return null
        return HemaRect(
            (left.toLong() - padding).coerceAtLeast(0).toInt(),
            paddedTop,
            (right.toLong() + padding).coerceAtMost(width.toLong()).toInt(),
            paddedBottom
        )
    }

    /**
     * Boxes with neither split score fall back to the combined confidence. A box with only one
     * split score, or with a detection score outside 0.5..1, gives null. Otherwise the recognition
     * score decides, and it must reach `minimum`.
     */
    private fun ocrFieldConfidence(line: TextBox, minimum: Float = 0.9f): Float? {
        val detection = line.detectionConfidence
        val recognition = line.recognitionConfidence
        if (detection == null && recognition == null) {
            return line.confidence.takeIf { validScore(it, minimum) }
        }
        if (detection == null || recognition == null ||
            !(detection.isFinite() && detection in 0.5f..1f)
        ) {
            return null
        }
        return recognition.takeIf { validScore(it, minimum) }
    }

    /**
     * Reads attributes in three passes that share `consumed`. First, single boxes holding a field
     * and its value. Second, label boxes paired with a single value box on their right. Third, any
     * remaining confident short box is scanned for title variety words. A box used by an earlier
     * pass is skipped by later ones, so one box yields at most one kind of attribute.
     */
    fun ocrAttributes(lines: List<TextBox>, fruit: String): List<HemaAttribute> {
        val attributes = mutableListOf<HemaAttribute>()
        val consumed = linkedSetOf<Int>()
        val fields = lines.mapIndexedNotNull { index, line -> ocrLabel(line)?.let { index to it } }
        lines.forEachIndexed { index, line ->
            if (ocrMarketingLine(lines, index)) return@forEachIndexed
            if ('\n' in line.text || '\r' in line.text) return@forEachIndexed
            ocrInlineField.matchEntire(line.text.trim())?.let { match ->
                val fieldKey = match.groupValues[1]
                // Brand fields need the stricter brand value limit even when label and value share
                // a box.
                val inlineConfidence = ocrFieldConfidence(line, valueThreshold(fieldKey))
                if (inlineConfidence != null) {
                    val value = match.groupValues[2].trim()
                    if (ocrValue(value)) {
                        // For brand keys the inline score serves as both label and value score,
                        // and the single-box flag is set. That is the exact form
                        // `trustedAttribute` accepts for same-box brands.
                        attributes += HemaAttribute(
                            fieldKey,
                            value,
                            "",
                            line.text,
                            inlineConfidence,
                            inlineConfidence.takeIf { key(fieldKey) in brandKeys },
                            recognitionFromSingleBox = key(fieldKey) in brandKeys
                        )
                        consumed += index
                    }
                }
            }
        }
        fields.forEach { (field, fieldKey) ->
            val fieldLine = lines[field]
            val labelConfidence = ocrFieldConfidence(fieldLine, labelThreshold(fieldKey))
            if (labelConfidence == null || ocrMarketingLine(lines, field)) return@forEach
            // 右侧值必须唯一，且只属于当前表头
            val candidate = ocrRightCandidates(lines, field).singleOrNull() ?: return@forEach
            val candidateValue = lines[candidate]
            val candidateConfidence = ocrFieldConfidence(
                candidateValue,
                valueThreshold(fieldKey)
            ) ?: return@forEach
            // A value already used as an inline field is not paired again with a label.
            val claimed = candidate in consumed
            if (claimed || ocrMarketingLine(lines, candidate) ||
                ocrLabel(candidateValue) != null || ocrInlineField.matches(candidateValue.text.trim()) ||
                !ocrValue(candidateValue.text) ||
                fields.count { ocrRightValue(lines[it.first], candidateValue) } != 1
            ) return@forEach
            val trustedBrand = key(fieldKey) in brandKeys
            // A brand keeps the value score alone, with the label score stored separately for
            // `trustedAttribute`. Other fields take the weaker of the two, so a label at 0.92 with
            // a value at 0.97 yields 0.92.
            val attributeConfidence =
                if (trustedBrand) candidateConfidence
                else minOf(labelConfidence, candidateConfidence)
            attributes += HemaAttribute(
                fieldKey,
                candidateValue.text.trim(),
                "",
                "${fieldLine.text}\n${candidateValue.text}",
                attributeConfidence,
                labelConfidence.takeIf { trustedBrand }
            )
            consumed += field
            consumed += candidate
        }
        lines.forEachIndexed { index, line ->
            val textValue = line.text.trim()
            // Only unused, confident, non-marketing boxes of at most 30 characters that fail the
            // last pattern are scanned for variety words.
            if (index in consumed || !ocrConfidence(line) || ocrMarketingLine(lines, index) ||
                textValue.length > 30 || "".toRegex().containsMatchIn(textValue)) return@forEachIndexed
            titleWords(textValue, fruit).forEach {
                when {
                    it.status == "" -> attributes += HemaAttribute(
                        "", it.value, "", line.text, line.confidence
                    )
                    // One variety status needs a box confidence of at least 0.95 before it is
                    // kept.
                    it.status == "" && line.confidence >= 0.95f -> attributes += HemaAttribute(
                        "", it.value, "", line.text, line.confidence
                    )
                }
            }
        }
        // Drops repeats, since the passes can find the same fact more than once.
        return attributes.distinct()
    }

    /**
     * Takes the spec from the tail of the NFKC title, as group 1 of `tailSpec`. It returns an
     * empty spec when nothing matches or when the text before the match fits any of the three
     * excluding patterns.
     */
    internal fun titleSpec(name: String): String {
        val view = Normalizer.normalize(name, Normalizer.Form.NFKC)
        val titleMatch = tailSpec.find(view) ?: return ""
        val beforeSpec = view.substring(0, titleMatch.range.first)
        if (beforeSpec.contains(Regex("", RegexOption.IGNORE_CASE)) ||
            beforeSpec.contains(Regex("")) || beforeSpec.contains(Regex(""))
        ) return ""
        return titleMatch.groupValues[1].trim()
    }

    private val brandKeys = setOf("", "")
    private val originKeys = setOf("", "", "", "", "")
    private val varietyKeys = setOf("", "", "")
    private val weightKeys = setOf("", "")
    /**
     * Every key that can appear as an OCR label, across all four field groups plus one extra key.
     */
    private val ocrFieldKeys = varietyKeys + brandKeys + originKeys + weightKeys + ""
    // 字段名按长度降序，较长的字段名优先匹配
    private val ocrFieldNames = ocrFieldKeys.sortedByDescending(String::length)
        .joinToString("|") { Regex.escape(it) }
    /**
     * Anchored at the start. Group 1 is the field name and group 2 the value, which
     * `ocrAttributes` and `ocrFieldRereads` both read.
     */
    private val ocrInlineField = Regex("^(" + ocrFieldNames + "")
    /**
     * Unanchored. `ocrValue` uses it to reject a value that contains a field name.
     */
    private val ocrEmbeddedField = Regex("(?:" + ocrFieldNames + "")

    /**
     * Unlike `normal`, this folds one character at a time and drops only whitespace. A match found
     * in `text` can then be mapped back to the original. For example, "A B" gives text "ab" with
     * indices [0, 2]. A character that expands into several maps each of them to the same original
     * index.
     */
    private fun matchingView(value: String): TextView {
        val chars = StringBuilder()
        val indices = mutableListOf<Int>()
        // 逐字归一并去空白，同时记下每个字符在原文中的位置
        value.forEachIndexed { index, char ->
            Normalizer.normalize(char.toString(), Normalizer.Form.NFKC).lowercase().forEach {
                if (!it.isWhitespace()) {
                    chars.append(it)
                    indices.add(index)
                }
            }
        }
        return TextView(chars.toString(), indices)
    }

    /**
     * Returns the longest alias that begins the title in the folded view, with the original index
     * just past its last matched character. It returns ("", 0) when none matches.
     */
    private fun brandPrefix(title: String, aliases: List<String>): Pair<String, Int> {
        val view = matchingView(title)
        return aliases.mapNotNull { alias ->
            val clean = normal(alias)
            if (clean.isEmpty() || !view.text.startsWith(clean)) return@mapNotNull null
            // ASCII 别名后紧跟 ASCII 字母或数字时不算完整前缀
            if (clean.last().isLetterOrDigit() && clean.last() < '\u0080' && view.text.length > clean.length) {
                val next = view.text[clean.length]
                if (next < '\u0080' && next.isLetterOrDigit()) return@mapNotNull null
            }
            Triple(clean.length, alias, view.indices[clean.length - 1] + 1)
        }.maxByOrNull { it.first }?.let { it.second to it.third } ?: ("" to 0)
    }

    /**
     * Cuts the title at the first place the spec appears, bare or in parentheses, mapping the
     * position back to the original. The title stays whole when the spec is blank, when it is not
     * found, or when the text before it matches the guard pattern.
     */
    private fun stripSpec(title: String, spec: String): String {
        if (spec.isBlank()) return title.trim()
        val view = matchingView(title)
        val escaped = Regex.escape(normal(spec))
        val match = Regex("(?:\\(" + escaped + "\\)|" + escaped + "").find(view.text)
            ?: return title.trim()
        if (match.range.first > 0 && Regex("").containsMatchIn(view.text.substring(0, match.range.first))) {
            return title.trim()
        }
        return title.substring(0, view.indices[match.range.first]).trim()
    }

    /**
     * Parses an exact weight into grams and rejects zero and negative amounts. For example,
     * "1.5kg" gives 1500 and "2斤" gives 1000. Any unit outside the table is taken as grams
     * already, with factor 1.
     */
    private fun weight(value: String): BigDecimal? {
        val match = exactWeight.matchEntire(Normalizer.normalize(value, Normalizer.Form.NFKC).trim())
            ?: return null
        val amount = match.groupValues[1].toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return null
        // 换算为克
        val factor = when (match.groupValues[2].lowercase()) {
            "kg" -> 1000
            "斤" -> 500
            "公斤" -> 1000
            "千克" -> 1000
            else -> 1
        }
        return amount.multiply(BigDecimal(factor)).stripTrailingZeros()
    }

    /**
     * Ranks a price for selection, lower being better, or returns null when it is unusable.
     * Unusable means non-positive, exactly 0.01, an unknown unit, missing evidence for the amount
     * or the unit, or a restricted scope. Original-price kinds rank 0 in any ordinary or
     * non-ordinary scope. Regular kinds rank 1 and display kinds 2, and only in ordinary scopes.
     */
    private fun priceRank(price: HemaPrice): Int? {
        if (price.amount.signum() <= 0 || price.amount.compareTo(BigDecimal("0.01")) == 0 ||
            unit(price.unit).isEmpty() || price.evidence.isBlank() || price.unitEvidence.isBlank() ||
            restricted.containsMatchIn(price.scope)
        ) return null
        if (price.kind in originalKinds) return 0
        if (price.scope !in ordinaryScopes) return null
        return when (price.kind) {
            in regularKinds -> 1
            in displayKinds -> 2
            else -> null
        }
    }

    /**
     * Builds the product record from the card, the OCR attributes and the observed prices. Only
     * trusted attributes feed the fields, and every field with doubts is left empty or given a
     * status, with a reason added. The final confidence is the lowest trusted attribute
     * confidence, or 1 when there are none.
     */
    fun merge(
        card: HemaCard,
        attributes: List<HemaAttribute>,
        prices: List<HemaPrice>,
        observedAt: String
    ): ProductCandidate {
        val reasons = mutableListOf<String>()
        val usableAttributes = attributes.filter(::trustedAttribute)
        val spec = card.spec.ifBlank { titleSpec(card.name) }
        val brands = usableAttributes.filter {
            key(it.key) in brandKeys && definiteParameter(it.value)
        }
        // Splits each brand attribute into its alias spellings, for example a name given in two
        // languages.
        val aliases = brands.map { attribute ->
            Regex("").split(attribute.value)
                .map { it.trim() }
                .filter { nonempty(it) }
        }
        // 各品牌字段共有的别名
        val common = aliases.map { item -> item.map(::normal).toSet() }
            .reduceOrNull { first, values -> first.intersect(values) }
            .orEmpty()
        val matchedPrefix = if (common.isNotEmpty()) {
            brandPrefix(card.name, aliases.flatten() + brands.map { it.value })
        } else {
            "" to 0
        }
        val bilingualTail = if (matchedPrefix.second > 0) {
            Regex("").find(card.name.substring(matchedPrefix.second))
        } else {
            null
        }
        // The prefix end moves past any second-language tail that follows the brand, so both are
        // removed from the name.
        val prefix = matchedPrefix.first to matchedPrefix.second + (bilingualTail?.value?.length ?: 0)
        // When the brand fields agree but the title doesn't start with any alias, the first brand
        // value is still used as the brand.
        val brand = if (common.isEmpty()) "" else prefix.first.ifEmpty {
            brands.first().value
        }
        if (brands.isNotEmpty() && common.isEmpty()) reasons.add("")
        val fruit = if (card.fruit == "") "" else card.fruit
        val nameWithoutBrand = if (prefix.second > 0) {
            card.name.substring(prefix.second).trimStart()
        } else {
            card.name
        }
        val rawProductName = stripSpec(nameWithoutBrand, spec)
        val titleName = ProductTitleNameRules.candidate(rawProductName, fruit)
        val productName = titleName.ifBlank { rawProductName }
        val weights = usableAttributes.filter {
            key(it.key) in weightKeys && nonempty(it.value)
        }
        // Without weight attributes the net weight comes from the spec. With them, every one must
        // parse and all must give the same grams. One unparsable or differing value leaves the
        // weight null and adds a reason.
        val netWeight = if (weights.isEmpty()) {
            weight(spec)
        } else {
            val values = weights.map { weight(it.value) }
            if (values.all { it != null } &&
                values.filterNotNull().distinctBy { it.stripTrailingZeros().toPlainString() }.size == 1
            ) {
                values.first()
            } else {
                reasons.add("净重参数不明确")
                null
            }
        }
        val origins = usableAttributes.filter {
            key(it.key) in originKeys && definiteParameter(it.value)
        }.flatMap {
            Regex("").split(it.value).map(String::trim).filter(::definiteParameter)
        }.let(::unique)
        // An origin is set only when exactly one distinct definite origin remains after splitting.
        // Two or more leave it empty and add a conflict reason.
        val origin = origins.singleOrNull().orEmpty()
        if (origins.size > 1) reasons.add("产地参数冲突")
        val title = titleWords(productName, fruit, card.name)
        // True when the normalized product name has one of the title's variety words followed by
        // the fruit and the pattern's suffix. Together with the uncertain-title test, it clears
        // the variety when no detail field confirms one.
        val titleNameAlternatives = title.map { Regex.escape(normal(it.value)) }.distinct()
            .takeIf { it.isNotEmpty() }
            ?.let {
                Regex("(?:" + it.joinToString("|") + ")(?:" + Regex.escape(fruit) + "")
                    .containsMatchIn(normal(productName))
            } == true
        // Brand and origin words, whole and split, so a brand or place name in a variety field is
        // never taken as a variety.
        val forbidden = usableAttributes.filter { key(it.key) in brandKeys + originKeys }
            .flatMap { listOf(it.value) + Regex("").split(it.value) }
            .map(::normal).toSet()
        val detail = mutableListOf<VarietyWord>()
        val images = mutableListOf<VarietyWord>()
        val platform = title.filter { it.status == "" }.toMutableList()
        for (attr in usableAttributes) {
            when (key(attr.key)) {
                in varietyKeys -> {
                    fieldValues(attr.value, forbidden).forEach {
                        detail.add(
                            VarietyWord(canonical(it, fruit), "", attr.source, attr.evidence)
                        )
                    }
                }

                "" -> {
                    // Words read from images count only when confidence is at least 0.95 and the
                    // value equals a listed variety of this fruit.
                    if (attr.confidence >= 0.95f) {
                        fieldValues(attr.value, forbidden).forEach { value ->
                            varieties[fruit].orEmpty()
                                .firstOrNull { normal(it) == normal(value) }
                                ?.let {
                                    images.add(
                                        VarietyWord(it, "", attr.source, attr.evidence)
                                    )
                                }
                        }
                    }
                }

                "" -> {
                    // Platform values are reduced to the trade names they contain. A value with no
                    // trade name is kept as written.
                    fieldValues(attr.value, forbidden).forEach { value ->
                        (trades(value, fruit).ifEmpty { listOf(value) }).forEach { trade ->
                            platform.add(VarietyWord(trade, "", attr.source, attr.evidence))
                        }
                    }
                }
            }
        }
        val statedTitle = title.filter { it.status != "" }
        // Detail fields take precedence, and image words are used only when no detail field gave
        // any.
        val detailWords = detail.ifEmpty { images }
        val titleValues = unique(statedTitle.map { it.value })
        val detailValues = unique(detailWords.map { it.value })
        val platformValues = unique(platform.map { it.value })
        val detailStatus = when {
            detail.isNotEmpty() -> ""
            images.isNotEmpty() -> "详情图片有品种词"
            else -> ""
        }
        val variety: String
        val varietyStatus: String
        // The branches run in priority order and the first match wins. An uncertain title with no
        // detail values clears the variety. Several detail values, or detail and title sets that
        // differ, are conflicts. One detail value is used. Title values come next, then platform
        // names joined with "/". For example, detail {A} with title {A} gives A, while detail {A}
        // with title {B} is a conflict.
        when {
            title.isNotEmpty() && detailValues.isEmpty() &&
                (uncertainTitleName.containsMatchIn(productName) || titleNameAlternatives) -> {
                variety = ""
                varietyStatus = ""
                reasons.add("")
            }
            detailValues.size > 1 -> {
                variety = ""
                varietyStatus = ""
                reasons.add("")
            }
            detailValues.isNotEmpty() && titleValues.isNotEmpty() &&
                titleValues.map(::normal).toSet() != detailValues.map(::normal).toSet() -> {
                variety = ""
                varietyStatus = ""
                reasons.add("")
            }
            detailValues.size == 1 -> {
                variety = detailValues.first()
                varietyStatus = detailWords.first().status
            }
            titleValues.size > 1 -> {
                variety = ""
                varietyStatus = "标题多品种待核验"
                reasons.add("标题包含多个品种词")
            }
            titleValues.size == 1 -> {
                variety = titleValues.first()
                varietyStatus = if (statedTitle.any { it.status == "" }) "" else ""
            }
            platformValues.isNotEmpty() -> {
                variety = platformValues.joinToString("/")
                varietyStatus = if (platformValues.size == 1) "" else "平台多称呼待核验"
            }
            else -> {
                variety = ""
                varietyStatus = detailStatus
            }
        }
        val ranked = prices.mapNotNull { price ->
            priceRank(price)?.let { it to price }
        }
        // Only prices of the best rank compete. Rank 0 prices shut out every regular or display
        // price.
        val bestRank = ranked.minOfOrNull { it.first }
        val best = ranked.filter { it.first == bestRank }.map { it.second }
        // Equal amounts in the same unit count once, so 12.90 and 12.9 per unit collapse and that
        // price is chosen. 12.9 and 13.9 stay two, and no price is chosen, with an ambiguity
        // reason.
        val selected = best.takeIf { it.isNotEmpty() }?.let { values ->
            values.distinctBy { it.amount.stripTrailingZeros().toPlainString() to unit(it.unit) }
                .takeIf { it.size == 1 }
                ?.first()
        }
        if (selected == null) reasons.add(if (best.isNotEmpty()) "价格来源存在歧义" else "")
        // Lists every attribute passed in, including the untrusted ones, with their scores. The
        // evidence then shows why an attribute was set aside.
        val attributeText = attributes.joinToString("\n") { attr ->
            val brandProvenance = if (attr.recognitionFromSingleBox) {
                "；整行识别分：${attr.confidence}（标签与值同框）"
            } else {
                attr.labelRecognitionConfidence?.let { "" + it + "" + attr.confidence }.orEmpty()
            }
            "[${attr.source}][${attr.key}] ${attr.value}" + "" + attr.evidence + "" + attr.confidence +
                brandProvenance
        }
        // Values of these attribute keys are joined and passed to `isFreshFruit` as its evidence.
        val freshEvidence = usableAttributes
            .filter { key(it.key) in setOf("", "", "", "", "") }
            .joinToString("") { it.value }
        if (!isFreshFruit(card.name, freshEvidence)) reasons.add("")
        val evidence = buildString {
            append("").append(card.name)
            if (titleName.isNotBlank()) append("").append(titleName).append("").append(card.name)
            if (attributeText.isNotEmpty()) append('\n').append(attributeText)
            (title + detailWords + platform).distinct().forEach {
                append("\n[${it.source}][${it.status}] ${it.value}" + "" + it.evidence)
            }
            prices.forEach {
                append(
                    "\n[${it.kind}" + "" + "${it.scope}] ${it.amount.toPlainString()}/${it.unit}" + "" +
                        it.evidence + "" + it.unitEvidence
                )
            }
        }
        // The observation time is recorded only when a price was chosen, so a product without a
        // price carries no time.
        return ProductCandidate(
            card.name,
            variety,
            spec,
            selected?.amount,
            selected?.kind ?: if (best.isNotEmpty()) "价格来源存在歧义" else "",
            selected?.let { unit(it.unit) }.orEmpty(),
            evidence,
            usableAttributes.minOfOrNull { it.confidence } ?: 1f,
            reasons.distinct().joinToString(""),
            brand,
            productName,
            netWeight,
            varietyStatus,
            origin,
            detailStatus,
            if (selected != null) observedAt else "",
            ""
        )
    }

    /**
     * Returns an empty string unless the price is positive, not 0.01, and in a known unit. Amounts
     * keep at least two decimals: 12 becomes "12.00", 12.5 becomes "12.50", and 12.345 stays as it
     * is. A positive net weight is appended in grams.
     */
    fun priceDisplay(product: ProductCandidate): String {
        val amount = product.price?.takeIf { it.signum() > 0 && it.compareTo(BigDecimal("0.01")) != 0 }
            ?: return ""
        val salesUnit = unit(product.priceUnit)
        if (salesUnit.isEmpty()) return ""
        val displayAmount = amount.stripTrailingZeros().let {
            // 价格至少保留两位小数
            if (it.scale() < 2) it.setScale(2).toPlainString() else it.toPlainString()
        }
        val specWeight = product.netWeightG?.takeIf { it.signum() > 0 }
            ?.stripTrailingZeros()?.toPlainString()?.let { "" + it + "" }.orEmpty()
        return "" + displayAmount + "/" + salesUnit + specWeight
    }

}
