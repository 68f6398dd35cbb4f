/*
 * Classifies screens and extracts product data from a flat list of HemaNode snapshots, each
 * carrying an id, class name, text, description, screen bounds and a tree path. The tree is never
 * stored: parent, child and descendant relations are rebuilt on each call by comparing path
 * prefixes. Home-screen checks feed deliveryContext and homeButton. Search results come from
 * either a native list or a WebView layout, and resultContentReady, resultTiles and cards all go
 * through cardTitles. On a detail page, detailIdentity gates detailPrices, while parameters and
 * imageRegions read the page independently. Only constant regexes and sets are shared, so calls
 * carry no state between them.
 */
package com.teldavo.lychee.automation

import com.teldavo.lychee.model.HemaAttribute
import com.teldavo.lychee.model.HemaCard
import com.teldavo.lychee.model.HemaNode
import com.teldavo.lychee.model.HemaPrice
import com.teldavo.lychee.model.HemaProductParser
import com.teldavo.lychee.model.HemaRect
import java.text.Normalizer

/**
 * Holds no mutable state, so every public function can be called in any order on any snapshot.
 */
object HemaUiParser {
    /**
     * Joined with | and spliced inside a capturing group, so a captured unit is always exactly one
     * of these alternatives.
     */
    private const val salesUnits = "千克|公斤|kg|斤|袋|份|包|盒|箱|组|个|件|克|g|瓶|两|颗|支|扎|罐|套|提|杯|盘|束|桶"
    /**
     * Compared against the id suffix after ":id/"; cards count only when they sit under a
     * search_list_view node.
     */
    private val nativeCardIds = setOf(
        "scene_root_view-hm_search_goods_item_grid_simple",
        "scene_root_view-hm_search_goods_item_line_simple"
    )
    /**
     * Used with whole-value matching; straight, curly or corner quotes are accepted, and group 1
     * lazily captures the quoted keyword.
     */
    private val resultBanner = Regex("为您找到下列[“\"「](.+?)[”\"」]相关商品")
    /**
     * The negative lookahead rejects a unit that runs straight into a Latin letter or CJK
     * ideograph, so a unit glued to a longer word is not taken; IGNORE_CASE lets "KG" match.
     */
    private val unitPattern = Regex("(?:/|每)\\s*($salesUnits)(?![A-Za-z\\u4e00-\\u9fff])", RegexOption.IGNORE_CASE)
    /**
     * Group 1 is the optional label, group 2 the amount with at most two decimals, group 3 the
     * optional unit; for example "¥12.9/斤" gives "", "12.9", "斤", while "原价¥8" gives label "原价",
     * amount "8" and no unit.
     */
    private val pricePattern = Regex("(?:(原价|划线价格|划线价|普通售价|常规售价)\\s*(?:价格|[¥￥])?|(?:价格|[¥￥]))\\s*(\\d+(?:\\.\\d{1,2})?)\\s*(?:元\\s*[，,]?\\s*)?(?:(?:每|/)\\s*($salesUnits))?", RegexOption.IGNORE_CASE)
    /**
     * Searched in the joined price-row text to mark a sale price as restricted; checked before
     * promotion, so it wins when both match.
     */
    private val restricted = Regex("新人|新客|首单|首购|新用户|首次(?:下单|购买)|会员|专享|定向")
    private val promotion = Regex("活动价?|促销|优惠|特价|特惠|限时|秒杀|券后|用券|补贴|到手价|直降|立减|折扣|\\d+(?:\\.\\d+)?折")
    /**
     * Matched against node ids; any node below a matching container is left out of titles, card
     * context and price anchors.
     */
    private val recommendation = Regex("recommend|recommendation|related|relation|guess", RegexOption.IGNORE_CASE)
    /**
     * Both form patterns must match a whole value before it is added to the card context passed to
     * isFreshFruit.
     */
    private val formLabel = Regex("(?:商品类型|商品形态|形态|产品类型|品类)\\s*[:：]\\s*.{1,40}")
    private val formValue = Regex("鲜果|新鲜水果|完整水果|整果|冷冻水果|速冻水果|冷冻|速冻|新鲜|鲜桂圆|桂圆鲜|冻桂圆|果切|果汁|果干|冻干|去皮|去核")
    /**
     * Must match the whole station text: 1 to 39 letters, digits, dots, brackets, hyphens or
     * spaces, followed by one closing character.
     */
    private val stationName = Regex("[\\p{L}\\p{N}·()（）\\- ]{1,39}(?:站|店)")
    /**
     * Any hit rejects the station text; the ^ alternatives fire only at the start, and the
     * digit-colon-digit branch catches clock times.
     */
    private val stationNotice = Regex(
        "可约|预约|配送时间|配送时段|配送到|配送中|预计|最快|分钟|小时|今天|今日|明天|明日|今晚|次日|隔日|未知|不详|暂无|未注明|未设置|未选择|待确认|" +
            "加载|获取|定位中|正在|切换|选择|探店|进店|优惠|促销|折扣|满减|满\\d+减\\d+|\\d+(?:\\.\\d+)?折|限时|补贴|推荐|领券|免费|新人|新客|营业时间|" +
            "^当前|^默认|^附近|\\d\\s*[:：]\\s*\\d"
    )
    /**
     * Matched against the whole address, so a real address that merely contains one of these words
     * still passes; trailing dots or ellipses are tolerated.
     */
    private val locationPlaceholder =
        Regex("(?:加载中|定位中|获取中|未知|不详|暂无|未设置|未选择|请选择|选择收货地址|当前定位)[.。…]*")
    /**
     * Matched against the trimmed description only, allowing either comma form and spaces around
     * it.
     */
    private val homeButtonDescription = Regex("首页\\s*[,，]\\s*按钮")
    /**
     * Compared by exact equality with node values, not as substrings.
     */
    private val emptyResultLabels = setOf(
        "没有找到相关商品",
        "暂无相关商品",
        "暂无搜索结果",
        "未找到相关商品",
        "没有搜索结果"
    )

    /**
     * substringAfterLast returns the whole string when ":id/" is absent, so bare ids compare
     * unchanged.
     */
    private fun HemaNode.id() = id.substringAfterLast(":id/")
    /**
     * Trims both fields, drops blanks and merges duplicates, so a node whose text equals its
     * description yields one value; deliveryContext's singleOrNull relies on this.
     */
    private fun HemaNode.values() = listOf(text, description).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    /**
     * Falls back to the description only when the trimmed text is empty.
     */
    private fun HemaNode.text() = text.trim().ifEmpty { description.trim() }
    /**
     * NFKC folds full-width forms to ASCII before all whitespace is removed, so keyword comparison
     * ignores width and spacing.
     */
    private fun String.normalized() = Normalizer.normalize(this, Normalizer.Form.NFKC).replace(Regex("\\s+"), "")
    /**
     * Prefix test that counts a path as inside itself: [0,2,1] and [0,2] are both inside [0,2],
     * but [0,3] is not.
     */
    private fun List<Int>.inside(parent: List<Int>) = size >= parent.size && take(parent.size) == parent
    /**
     * Keeps nodes exactly one level deeper and orders them by their last index, which gives
     * sibling order.
     */
    private fun List<HemaNode>.children(parent: HemaNode) =
        filter { it.path.size == parent.path.size + 1 && it.path.inside(parent.path) }.sortedBy { it.path.last() }
    /**
     * Includes the parent itself, because its path is a prefix of itself.
     */
    private fun List<HemaNode>.descendants(parent: HemaNode) = filter { it.path.inside(parent.path) }

    private fun HemaNode.rect() = HemaRect(left, top, right, bottom)

    /**
     * True when the node has a non-empty box that overlaps the screen rectangle [0,width) by
     * [0,height); it is always false for a zero or negative screen size.
     */
    private fun HemaNode.intersects(width: Int, height: Int) =
        width > 0 && height > 0 && left < right && top < bottom && right > 0 && bottom > 0 && left < width && top < height

    private fun HemaNode.fullyVisible(width: Int, height: Int) =
        intersects(width, height) && left >= 0 && top >= 0 && right <= width && bottom <= height

    /**
     * Raises left and top to 0 and lowers right and bottom to the screen edges; it does not cap
     * left by width or top by height.
     */
    private fun HemaNode.clamp(width: Int, height: Int) =
        HemaRect(left.coerceAtLeast(0), top.coerceAtLeast(0), right.coerceAtMost(width), bottom.coerceAtMost(height))

    /**
     * A title needs at least 3 characters and at least one CJK ideograph, must contain no price,
     * sales or stock marker, and must not be one of the fixed status labels listed.
     */
    private fun String.titleCandidate() =
        length >= 3 && Regex("[\\u4e00-\\u9fff]").containsMatchIn(this) &&
            !Regex("(?:[¥￥]|价格)\\s*\\d|\\d+(?:\\.\\d+)?\\s*元|^为您找到|^月\\d|^库存\\d|^销量|^已售|^\\ue8c4|推荐|猜你喜欢|更多商品").containsMatchIn(this) &&
            this !in setOf("自营", "隔日达", "加入购物车", "库存紧张", "库存充足", "暂时缺货", "暂时无货", "已售罄", "售罄", "缺货", "无货", "有货", "我可是有底线的哦")

    /**
     * Candidates are TextViews in the card whose id does not mention price, discount or promotion
     * and that have no recommendation container between the card and the node (checked
     * inclusively). An id-named title is preferred. If two or more qualify, singleOrNull makes the
     * result null, so an ambiguous card gets no title. Without id-named titles, the one candidate
     * whose value has a non-blank fruitKind is used.
     */
    private fun nativeTitle(nodes: List<HemaNode>, card: HemaNode) =
        nodes.descendants(card).filter {
            it.className == "android.widget.TextView" &&
                !Regex("price|discount|promotion", RegexOption.IGNORE_CASE).containsMatchIn(it.id()) &&
                nodes.none { parent -> it.path.inside(parent.path) && parent.path.inside(card.path) && recommendation.containsMatchIn(parent.id()) }
        }.let { candidates ->
            val namedTitles = candidates.filter {
                Regex("goods_name|good_name|product_name").containsMatchIn(it.id()) && it.values().any { value -> value.titleCandidate() }
            }
            if (namedTitles.isNotEmpty()) {
                namedTitles.singleOrNull()
            } else {
                candidates.filter { candidate ->
                    candidate.values().any { it.titleCandidate() && HemaProductParser.fruitKind(it).isNotBlank() }
                }.singleOrNull()
            }
        }

    /**
     * For each View child of the card, only its first child is taken as the body, and only when
     * that is also a View; the first title-like TextView under it outside recommendation
     * containers wins, and the first content child that yields one decides.
     */
    private fun h5Title(nodes: List<HemaNode>, card: HemaNode) =
        nodes.children(card).filter { it.className == "android.view.View" }.firstNotNullOfOrNull { content ->
            nodes.children(content).firstOrNull()?.takeIf { it.className == "android.view.View" }?.let { body ->
                nodes.descendants(body).firstOrNull {
                    it.className == "android.widget.TextView" && it.values().any { value -> value.titleCandidate() } &&
                        nodes.none { parent -> it.path.inside(parent.path) && parent.path.inside(card.path) && recommendation.containsMatchIn(parent.id()) }
                }
            }
        }

    /**
     * Any visible search field, search keyword, result list or add-to-cart node means another
     * screen. Exactly one fully visible location text and exactly one search layout are then
     * required, so duplicates also give false.
     */
    fun isHome(nodes: List<HemaNode>, width: Int, height: Int): Boolean {
        if (width <= 0 || height <= 0) return false
        if (nodes.any { it.id() in setOf("input_bar_edittext", "tv_search_editable_keyword", "search_list_view", "ll_detail_add_cart") && it.intersects(width, height) }) return false
        val locationVisible = nodes.count { it.id() == "home_page_titlebar_location_text" && it.fullyVisible(width, height) } == 1
        val searchVisible = nodes.count { it.id() == "home_page_titlebar_search_layout" && it.fullyVisible(width, height) } == 1
        return locationVisible && searchVisible
    }

    /**
     * Returns address to station, or null when the screen is not home, the station tag is missing
     * or duplicated, either node has zero or several values, or the text looks like a placeholder
     * or notice.
     */
    fun deliveryContext(nodes: List<HemaNode>, width: Int, height: Int): Pair<String, String>? {
        if (!isHome(nodes, width, height)) return null
        // single cannot throw here, because isHome has just required exactly one such fully
        // visible node.
        val location = nodes.single { it.id() == "home_page_titlebar_location_text" && it.fullyVisible(width, height) }
        val station = nodes.filter { it.id() == "home_page_titlebar_shop_tag" && it.fullyVisible(width, height) }
            .singleOrNull() ?: return null
        val address = location.values().singleOrNull() ?: return null
        val stationText = station.values().singleOrNull() ?: return null
        if (address.length > 100) return null
        if (address.any { it.isISOControl() } || address.matches(locationPlaceholder)) return null
        if (stationText.any { it.isISOControl() }) return null
        if (!stationText.matches(stationName) || stationNotice.containsMatchIn(stationText)) return null
        return address to stationText
    }

    /**
     * Only the lower 30% of the screen is searched; with height 2000, a node must have top ≥ 1400.
     * Two matches give null, just like none.
     */
    fun homeButton(nodes: List<HemaNode>, width: Int, height: Int): HemaNode? =
        nodes.filter {
            it.fullyVisible(width, height) && it.top >= height * .7 && it.description.trim().matches(homeButtonDescription)
        }.singleOrNull()

    /**
     * Keywords longer than 40 characters are refused. When banner keywords exist next to the
     * search WebView, that branch alone decides: every banner keyword and every non-empty EditText
     * text must equal the keyword after normalization. Otherwise every keyword-field value must
     * equal it, and a sort control or result list must be present.
     */
    fun isResults(nodes: List<HemaNode>, keyword: String): Boolean {
        if (keyword.isBlank() || keyword.length > 40) return false
        val nativeBanners = nodes.flatMap { it.values().mapNotNull { value -> resultBanner.matchEntire(value)?.groupValues?.get(1) } }
        if (nativeBanners.isNotEmpty() && nodes.any { it.className == "android.webkit.WebView" && "找商品" in it.values() }) {
            val fields = nativeBanners + nodes.filter { it.className == "android.widget.EditText" }.map { it.text.trim() }.filter { it.isNotEmpty() }
            return fields.isNotEmpty() && fields.all { it.normalized() == keyword.normalized() }
        }
        val keywordEdits = nodes.filter { it.id() == "tv_search_editable_keyword" }.flatMap { it.values() }
        return keywordEdits.isNotEmpty() && keywordEdits.all { it.normalized() == keyword.normalized() } &&
            nodes.any { it.id() == "search_filter_sales_sort" || it.id() == "search_list_view" }
    }

    /**
     * Native pairs come first. Without the search WebView they are the whole result; otherwise
     * WebView cards are added, each found from a banner whose grandparent (path minus two steps)
     * is taken as the scroll area.
     */
    private fun cardTitles(nodes: List<HemaNode>, width: Int, height: Int): List<Pair<HemaNode, HemaNode>> {
        val byPath = nodes.associateBy { it.path }
        val nativeCards = nodes.filter { it.id() in nativeCardIds && it.intersects(width, height) &&
            nodes.any { parent -> parent.id() == "search_list_view" && it.path.inside(parent.path) } }
        val nativePairs = nativeCards.mapNotNull { card -> nativeTitle(nodes, card)?.let { title -> card to title } }
        if (nodes.none { it.className == "android.webkit.WebView" && "找商品" in it.values() }) return nativePairs
        val h5Anchors = nodes.filter { node -> node.values().any { resultBanner.matches(it) } }
        val h5Pairs = h5Anchors.flatMap { anchor ->
            val scrollArea = byPath[anchor.path.dropLast(2)] ?: return@flatMap emptyList()
            val candidates = nodes.descendants(scrollArea).filter {
                it.className == "android.view.View" && it.intersects(width, height) && h5Title(nodes, it) != null
            }
            // Keep only the innermost candidates.
            val cards = candidates.filter { card ->
                candidates.none { child -> child.path.size > card.path.size && child.path.inside(card.path) }
            }
            // h5Title runs a second time here to get the title node, since the filter above kept
            // only the containers.
            cards.mapNotNull { card -> h5Title(nodes, card)?.let { title -> card to title } }
        }
        return nativePairs + h5Pairs
    }

    /**
     * A title must be fully visible and lie within its card's bounds. Tiles compare by title and
     * clamped bounds, so duplicates from both paths merge, and the order is top then left.
     */
    fun resultTiles(nodes: List<HemaNode>, width: Int, height: Int): List<ResultTile> =
        cardTitles(nodes, width, height).mapNotNull { (card, title) ->
            if (!title.fullyVisible(width, height) || title.left < card.left || title.right > card.right ||
                title.top < card.top || title.bottom > card.bottom
            ) {
                return@mapNotNull null
            }
            ResultTile(title.values().firstOrNull { it.titleCandidate() } ?: return@mapNotNull null, card.clamp(width, height))
        }.distinct().sortedWith(compareBy({ it.bounds.top }, { it.bounds.left }))

    fun isEmptyResult(nodes: List<HemaNode>, width: Int, height: Int): Boolean =
        nodes.any {
            it.fullyVisible(width, height) && it.values().any { value -> value in emptyResultLabels }
        }

    /**
     * Ready means the page matches the keyword and either shows an empty-result label or has every
     * fully visible card titled. Partially visible native cards are ignored, and at least one tile
     * must result.
     */
    fun resultContentReady(nodes: List<HemaNode>, keyword: String, width: Int, height: Int): Boolean {
        if (!isResults(nodes, keyword)) return false
        if (isEmptyResult(nodes, width, height)) return true
        val nativeCards = nodes.filter { node ->
            node.id() in nativeCardIds &&
                node.intersects(width, height) &&
                nodes.any { parent -> parent.id() == "search_list_view" && node.path.inside(parent.path) }
        }
        // With no visible native card the decision moves to the WebView layout, whose cards are
        // nested differently.
        if (nativeCards.isEmpty()) return h5ResultContentReady(nodes, width, height)
        return nativeCards.filter { it.fullyVisible(width, height) }.all { card ->
            val title = nativeTitle(nodes, card)
            title != null &&
                title.fullyVisible(width, height) &&
                title.left >= card.left &&
                title.right <= card.right &&
                title.top >= card.top &&
                title.bottom <= card.bottom
        } && resultTiles(nodes, width, height).isNotEmpty()
    }

    /**
     * Needs exactly one visible search WebView; if it contains no banner, the content is not
     * ready.
     */
    private fun h5ResultContentReady(nodes: List<HemaNode>, width: Int, height: Int): Boolean {
        val web = nodes.filter {
            it.className == "android.webkit.WebView" && "找商品" in it.values() && it.intersects(width, height)
        }.singleOrNull() ?: return false
        val byPath = nodes.associateBy { it.path }
        val banners = nodes.filter { node ->
            node.path.inside(web.path) && node.values().any { value -> resultBanner.matches(value) }
        }
        if (banners.isEmpty()) return false
        fun bannerContentReady(banner: HemaNode): Boolean {
            val scrollArea = byPath[banner.path.dropLast(2)] ?: return false
            // The document is the one visible View sibling lying at or below the banner's bottom,
            // excluding the banner's own parent; zero or several candidates mean not ready.
            val document = nodes.children(scrollArea).filter {
                it.className == "android.view.View" && it.path != banner.path.dropLast(1) && it.top >= banner.bottom &&
                    it.intersects(width, height)
            }.singleOrNull() ?: return false
            val columns = nodes.children(document).filter { it.className == "android.view.View" && it.intersects(width, height) }
            if (columns.isEmpty()) return false
            // The content ends at whichever is highest of the screen bottom, the WebView bottom
            // and the document bottom, and a cut-off card is measured against it.
            val visibleBottom = minOf(height, web.bottom, document.bottom)
            return columns.filter { it.fullyVisible(width, height) }.all { column ->
                val title = h5Title(nodes, column)
                if (title == null) {
                    // A visible column without a title can still count as ready when it is a card
                    // cut off at the content bottom.
                    h5BottomFragmentHasUnseenTitle(nodes, columns, column, width, height, visibleBottom)
                } else {
                    title.fullyVisible(width, height) &&
                        title.left >= column.left &&
                        title.right <= column.right &&
                        title.top >= column.top &&
                        title.bottom <= column.bottom
                }
            }
        }
        // Each banner must pass, and at least one tile must be extractable, so an area whose
        // columns are all skipped is not enough.
        return banners.all(::bannerContentReady) && resultTiles(nodes, width, height).isNotEmpty()
    }

    // A card cut off at the content bottom counts as ready when fully visible cards of the same shape
    // place their title further down than the visible part of this card reaches.
    private fun h5BottomFragmentHasUnseenTitle(
        nodes: List<HemaNode>,
        slots: List<HemaNode>,
        card: HemaNode,
        width: Int,
        height: Int,
        contentBottom: Int
    ): Boolean {
        // The card must end exactly at the content bottom with a positive height, and its single
        // View body must have no children yet. Reference cards must sit above it in the same slot
        // list, with equal class, id, horizontal edges, child shape and body offset. Each must be
        // fully visible, with a contained title.
        if (card.bottom != contentBottom || card.bottom <= card.top) return false
        val body = nodes.children(card).singleOrNull { it.className == "android.view.View" } ?: return false
        if (nodes.children(body).isNotEmpty()) return false
        val cardShape = nodes.children(card).map { listOf(it.className, it.id(), it.left, it.right) }
        val fullTitleOffsets = slots.mapNotNull { child ->
            if (child == card ||
                child.className != card.className ||
                child.id() != card.id() ||
                child.left != card.left ||
                child.right != card.right ||
                child.top >= card.top ||
                child.bottom > contentBottom ||
                !child.fullyVisible(width, height) ||
                nodes.children(child).map { listOf(it.className, it.id(), it.left, it.right) } != cardShape
            ) {
                return@mapNotNull null
            }
            val fullBody = nodes.children(child).singleOrNull { it.className == "android.view.View" } ?: return@mapNotNull null
            if (body.top - card.top != fullBody.top - child.top) return@mapNotNull null
            val title = h5Title(nodes, child) ?: return@mapNotNull null
            if (!title.fullyVisible(width, height) ||
                title.left < child.left ||
                title.right > child.right ||
                title.top < child.top ||
                title.bottom > child.bottom
            ) {
                null
            } else {
                title.top - child.top
            }
        }
        // With a smallest title offset of 180 and a visible card height of 120, 120 < 180 gives
        // true; an offset of 0 always gives false.
        val firstTitleOffset = fullTitleOffsets.minOrNull() ?: return false
        return firstTitleOffset > 0 && card.bottom - card.top < firstTitleOffset
    }

    /**
     * Returns nothing unless isResults confirms the keyword. Each titled card's other values that
     * fully match a form label or value are joined with "；" as context. A card is kept only if
     * HemaProductParser accepts both the keyword match and the fresh-fruit check; cards are then
     * deduplicated by title path and ordered top, then left.
     */
    fun cards(nodes: List<HemaNode>, keyword: String, width: Int, height: Int): List<HemaCard> {
        if (!isResults(nodes, keyword)) return emptyList()
        return cardTitles(nodes, width, height).mapNotNull { (card, title) ->
            if (!title.fullyVisible(width, height) || title.left < card.left || title.right > card.right ||
                title.top < card.top || title.bottom > card.bottom
            ) return@mapNotNull null
            val name = title.values().firstOrNull { it.titleCandidate() } ?: return@mapNotNull null
            val context = nodes.descendants(card).filter {
                it != title && nodes.none { parent -> it.path.inside(parent.path) && parent.path.inside(card.path) && recommendation.containsMatchIn(parent.id()) }
            }.flatMap { it.values() }.filter { formLabel.matches(it) || formValue.matches(it) }.joinToString("；")
            if (HemaProductParser.matchesKeyword(name, keyword) && HemaProductParser.isFreshFruit(name, context)) {
                HemaCard(name, HemaProductParser.titleSpec(name), HemaProductParser.fruitKind(name), title.path, card.clamp(width, height))
            } else null
        }.distinctBy { it.titlePath }.sortedWith(compareBy<HemaCard> { it.bounds.top }.thenBy { it.bounds.left })
    }

    /**
     * Walks up from the direct parent and returns the nearest ultron_recycler_view ancestor. It
     * gives null on a missing path or on reaching a recommendation container, a native search card
     * or the search list first. After the root, which has an empty path, it also gives null.
     */
    private fun primaryContainer(node: HemaNode, byPath: Map<List<Int>, HemaNode>): HemaNode? {
        var path = node.path.dropLast(1)
        while (path.size < node.path.size) {
            val parent = byPath[path] ?: return null
            if (recommendation.containsMatchIn(parent.id()) || parent.id() in nativeCardIds || parent.id() == "search_list_view") {
                return null
            }
            if (parent.id() == "ultron_recycler_view") return parent
            if (path.isEmpty()) return null
            path = path.dropLast(1)
        }
        return null
    }

    /**
     * Keeps fully visible TextViews whose text, or description when the text is empty, equals
     * expected exactly. The node must lie inside its primary container, whose top is counted from
     * 0, and must have no recommendation ancestor.
     */
    private fun primaryTitles(nodes: List<HemaNode>, expected: String, width: Int, height: Int): List<HemaNode> {
        val byPath = nodes.associateBy { it.path }
        return nodes.filter { node ->
            node.className == "android.widget.TextView" && node.text() == expected && node.fullyVisible(width, height) &&
                primaryContainer(node, byPath)?.let { container ->
                    node.left >= container.left && node.right <= container.right && node.top >= maxOf(0, container.top) && node.bottom <= container.bottom
                } == true && nodes.none {
                    it.path.size < node.path.size && node.path.inside(it.path) && recommendation.containsMatchIn(it.id())
                }
        }
    }

    /**
     * A blank expected title never matches; an add-to-cart node on screen is required as well.
     */
    fun detailIdentity(nodes: List<HemaNode>, expected: String, width: Int, height: Int): Boolean {
        if (expected.isBlank()) return false
        return nodes.any { it.id() == "ll_detail_add_cart" && it.intersects(width, height) } &&
            primaryTitles(nodes, expected, width, height).isNotEmpty()
    }

    /**
     * Descends from the container while it has exactly one child that has no id, no values and a
     * plain layout class. At the first real row, it returns the node's ancestor one level below
     * it. For example, container [0,3] with one wrapper [0,3,0] and node [0,3,0,2,1] gives
     * [0,3,0,2]; a node outside the row gives null.
     */
    private fun mainPriceRow(node: HemaNode, container: HemaNode, nodes: List<HemaNode>): HemaNode? {
        var row = container
        while (true) {
            val wrapper = nodes.children(row).singleOrNull()
            if (wrapper == null ||
                wrapper.id().isNotEmpty() ||
                wrapper.values().isNotEmpty() ||
                wrapper.className !in setOf(
                    "android.widget.FrameLayout",
                    "android.widget.LinearLayout",
                    "android.widget.RelativeLayout",
                    "android.view.View"
                )
            ) {
                return nodes.firstOrNull { it.path == node.path.take(row.path.size + 1) && it.path.inside(row.path) }
            }
            row = wrapper
        }
    }

    /**
     * The tolerance is the larger of a twelfth of the short screen side and 1.5× the smaller text
     * height, capped at a fifth of the short side. With a 1080 short side and 40-px text, max(90,
     * 60) = 90 stays under the 216 cap, so tops must differ by less than 90.
     */
    private fun samePriceLine(first: HemaNode, second: HemaNode, width: Int, height: Int): Boolean {
        val screenLimit = minOf(width, height).toDouble()
        val textSize = minOf(first.bottom - first.top, second.bottom - second.top).coerceAtLeast(0)
        val tolerance = minOf(maxOf(screenLimit / 12, textSize * 1.5), screenLimit * .2)
        return kotlin.math.abs(first.top.toLong() - second.top) < tolerance
    }

    /**
     * Price anchors are container descendants above the title and within visibleLimit of it, and
     * never under a recommendation. With width 1080, height 2340 and a 50-px title, max(500.04,
     * 300) = 500.04 stays under the 819 cap, so anchors up to 500 px above count.
     */
    fun detailPrices(nodes: List<HemaNode>, expected: String, width: Int, height: Int): List<HemaPrice> {
        if (!detailIdentity(nodes, expected, width, height)) return emptyList()
        return primaryTitles(nodes, expected, width, height).flatMap { title ->
            val container = primaryContainer(title, nodes.associateBy { it.path }) ?: return@flatMap emptyList()
            val visibleLimit = minOf(maxOf(minOf(width, height) * .463, (title.bottom - title.top) * 6.0), height * .35)
            val anchors = nodes.descendants(container).filter {
                it.intersects(width, height) &&
                    it.top >= maxOf(0, container.top, title.top - visibleLimit.toInt()) &&
                    it.top < title.top &&
                    nodes.none { parent -> parent.path.size < it.path.size && it.path.inside(parent.path) && recommendation.containsMatchIn(parent.id()) }
            }
            anchors.flatMap { anchor ->
                val tradeRow = mainPriceRow(anchor, container, nodes) ?: return@flatMap emptyList()
                // Row nodes come from the anchors on the same trade row and line, and their values
                // form the row text used for scope and evidence.
                val rowNodes = anchors.filter { it.path.inside(tradeRow.path) &&
                    samePriceLine(it, anchor, width, height) }
                val rowValues = rowNodes.flatMap { it.values() }.distinct()
                val rowText = rowValues.joinToString("；")
                anchor.values().mapNotNull { value ->
                    val oriPriceNode = anchor.id() == "tv_new_ori_price"
                    val formatted = Normalizer.normalize(value, Normalizer.Form.NFKC)
                    // NFKC turns full-width digits and symbols into ASCII before whole-value
                    // matching, while the evidence keeps the raw value.
                    val matched = pricePattern.matchEntire(formatted) ?: return@mapNotNull null
                    val label = matched.groupValues[1]
                    val original = oriPriceNode || label in setOf("原价", "划线价格", "划线价")
                    var unit = matched.groupValues[3]
                    var unitEvidence = if (unit.isNotEmpty()) value else ""
                    // A price without its own unit borrows one from tv_new_price nodes on the same
                    // row and line, but only when exactly one distinct unit is found there.
                    if (unit.isEmpty() && (original || anchor.id() == "tv_new_price")) {
                        val unitNodes = anchors.filter { it.id() == "tv_new_price" && it.path.inside(tradeRow.path) && samePriceLine(it, anchor, width, height) }
                        val units = unitNodes.flatMap { it.values() }.flatMap { candidate ->
                            unitPattern.findAll(candidate).map { it.groupValues[1] }.toList()
                        }.distinct()
                        if (units.size == 1) {
                            unit = units.single()
                            unitEvidence = unitNodes.flatMap { it.values() }.filter { unitPattern.containsMatchIn(it) }.joinToString("；")
                        }
                    }
                    // A sale price with no unit is dropped, whereas an original price is kept
                    // without one.
                    if (!original && unit.isEmpty()) return@mapNotNull null
                    // Original prices always get "普通". Sale prices are "定向" when the row shows a
                    // restriction, "未知" when it shows only a promotion, and otherwise "普通".
                    val scope = if (original) "普通" else when {
                        restricted.containsMatchIn(rowText) -> "定向"
                        promotion.containsMatchIn(rowText) -> "未知"
                        else -> "普通"
                    }
                    val kind = when {
                        oriPriceNode || label == "原价" -> "原价"
                        label in setOf("划线价格", "划线价") -> "划线价"
                        else -> "普通售价"
                    }
                    val amount = matched.groupValues[2].toBigDecimalOrNull() ?: return@mapNotNull null
                    // Restricted or promotional row text is appended to the evidence of sale
                    // prices only.
                    val priceRow = if (!original && rowValues.any { restricted.containsMatchIn(it) || promotion.containsMatchIn(it) }) {
                        "；价格行：$rowText"
                    } else ""
                    HemaPrice(amount, unit, kind, scope, "$value$priceRow", unitEvidence)
                }
            }
        }.distinctBy { listOf(it.amount.stripTrailingZeros().toPlainString(), it.unit, it.kind, it.scope, it.evidence, it.unitEvidence) }
    }

    /**
     * Each item_prop child group must have exactly two non-empty text fields on the same line, the
     * name ending left of the value, both boxes non-empty and neither too long. The name loses
     * trailing colons, and the evidence joins both with a full-width colon.
     */
    fun parameters(nodes: List<HemaNode>): List<HemaAttribute> =
        nodes.filter { it.id() == "item_prop" }.flatMap { property ->
            nodes.children(property).flatMap { group ->
                nodes.children(group).filter { it.text().isNotEmpty() }.let { fields ->
                    if (fields.size != 2) null else {
                        val name = fields[0]
                        val value = fields[1]
                        val nameText = name.text()
                        val valueText = value.text()
                        if (name.top >= 0 && name.top == value.top && name.bottom == value.bottom && name.right <= value.left &&
                            name.left < name.right && value.left < value.right && name.top < name.bottom &&
                            nameText.length <= 24 && valueText.length <= 200
                        ) {
                            HemaAttribute(nameText.trimEnd(':', '：'), valueText, "商品详情参数", "$nameText：$valueText")
                        } else null
                    }
                }.let { listOfNotNull(it) }
            }
        }.distinct()

    /**
     * The usable band runs from the lowest bottom of the visible top toolbar, or 0, to the highest
     * top of the visible bottom bar, or the screen height. Each image_layout is clipped to it and
     * kept if at least 9.26% of the short side tall, e.g. 100 px for 1080, then duplicates are
     * merged.
     */
    fun imageRegions(nodes: List<HemaNode>, width: Int, height: Int): List<HemaRect> {
        if (width <= 0 || height <= 0) return emptyList()
        val top = nodes.filter { it.id() == "ll_detail_tool_top_layout" && it.intersects(width, height) }
            .maxOfOrNull { it.bottom } ?: 0
        val bottom = nodes.filter { it.id() == "ultron_bottom_layout" && it.intersects(width, height) }
            .minOfOrNull { it.top } ?: height
        val minimumHeight = maxOf((minOf(width, height) * .0926).toInt(), 1)
        return nodes.filter { it.id() == "image_layout" }.map {
            HemaRect(maxOf(0, it.left), maxOf(top, maxOf(it.top, 0)), minOf(width, it.right), minOf(bottom, it.bottom, height))
        }.filter { it.right > it.left && it.bottom - it.top >= minimumHeight }.distinct()
    }

    /**
     * Data-class equality on title and bounds is what lets distinct() in resultTiles merge
     * repeated tiles.
     */
    data class ResultTile(val title: String, val bounds: HemaRect)
}
