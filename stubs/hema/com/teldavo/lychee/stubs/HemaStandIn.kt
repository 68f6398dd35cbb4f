/*
 * Stand-in for the Hema shopping app (package com.wudaokou.hippo), which this machine lacks. It is
 * not a rebuild of Hema: under Robolectric it installs a launchable package of that name and shows
 * its pages to an accessibility service as windows and node trees (home page with address, station
 * and search entry; search input with a keyboard window; a result list of product cards built from
 * the given catalogue by the submitted keyword; a product detail page; a password page), with the
 * view ids HemaUiParser and HemaWindowPolicy read. It reacts to the service's node clicks, typed
 * text, IME enter, scrolls, tap and swipe gestures and back, and reports view events the way
 * Android does. Test code can also act as a person: tap a control, leave the app, open a password
 * page.
 */
package com.teldavo.lychee.stubs

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.PathMeasure
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowAccessibilityWindowInfo

class HemaStandIn(
    private val service: AccessibilityService,
    private val catalogue: List<Product>,
    private val address: String,
    private val station: String,
) {
    data class Product(val title: String, val price: String, val unit: String, val parameters: List<Pair<String, String>> = emptyList())

    enum class Page { HOME, SEARCH, RESULTS, DETAIL, PASSWORD }

    private data class State(val page: Page, val keyword: String = "", val rows: Int = 0, val product: Product? = null)

    private class Spec(
        val id: String = "",
        val text: String = "",
        val description: String = "",
        val className: String = "android.view.View",
        val bounds: Rect,
        val clickable: Boolean = false,
        val editable: Boolean = false,
        val scrollable: Boolean = false,
        val password: Boolean = false,
        val children: List<Spec> = emptyList(),
        val action: ((Int, Bundle?) -> Boolean)? = null,
    )

    private val handler = Handler(Looper.getMainLooper())
    private val stack = ArrayDeque<State>()
    private var backsSeen = 0
    private var gesturesSeen = 0
    private var typed = ""
    private var nodesById = mapOf<String, AccessibilityNodeInfo>()
    private var nodes = listOf<AccessibilityNodeInfo>()
    private val width get() = service.resources.displayMetrics.widthPixels
    private val height get() = service.resources.displayMetrics.heightPixels

    /** The package whose window is in front; Hema's own only after it is launched. */
    var foreground = RuntimeEnvironment.getApplication().packageName
        private set
    /** Keywords submitted in the search field, in order. */
    val searches = mutableListOf<String>()
    val page get() = stack.lastOrNull()?.page

    fun install() {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val launcher = ComponentName(PACKAGE, "$PACKAGE.SplashActivity")
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        present()
        handler.post(object : Runnable {
            override fun run() {
                pump()
                handler.postDelayed(this, 50)
            }
        })
    }

    /** A person taps the control with this view id. */
    fun userTap(id: String) {
        nodesById.getValue(id).performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    /** A person switches to another app. */
    fun leaveTo(packageName: String) {
        foreground = packageName
        present()
    }

    /** Hema asks for the account password (for example after its login expired). */
    fun showPasswordPage() = open(State(Page.PASSWORD))

    private fun pump() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedActivity ?: break
            if (intent.component?.packageName == PACKAGE || intent.`package` == PACKAGE) {
                foreground = PACKAGE
                if (stack.isEmpty()) stack.addLast(State(Page.HOME))
                present()
            }
        }
        val shadowService = shadowOf(service)
        val actions = shadowService.globalActionsPerformed
        while (backsSeen < actions.size) {
            if (actions[backsSeen++] == AccessibilityService.GLOBAL_ACTION_BACK && foreground == PACKAGE) back()
        }
        val gestures = shadowService.gesturesDispatched
        while (gesturesSeen < gestures.size) {
            val dispatch = gestures[gesturesSeen++]
            // Only the first stroke is read. Android performs every stroke of a dispatched
            // gesture.
            val stroke = dispatch.description().getStroke(0)
            val measure = PathMeasure(stroke.path, false)
            val start = FloatArray(2).also { measure.getPosTan(0f, it, null) }
            val end = FloatArray(2).also { measure.getPosTan(measure.length, it, null) }
            if (foreground == PACKAGE) {
                // An upward swipe longer than a tenth of the screen height scrolls the result
                // list. Any other path counts as one tap at the start x and end y, while Android
                // delivers touches along the whole path.
                if (start[1] - end[1] > height * .1f) scroll() else tap(start[0].toInt(), end[1].toInt())
            }
            // Every gesture is reported as completed, even one that lands outside the app. Android
            // can also report a gesture as cancelled.
            dispatch.callback()?.onCompleted(dispatch.description())
        }
    }

    private fun back() {
        if (stack.size > 1) {
            stack.removeLast()
            present()
        } else {
            leaveTo("com.android.launcher")
        }
    }

    private fun open(state: State) {
        stack.addLast(state)
        // Pages take a moment to appear, as in the app.
        handler.postDelayed({ present() }, 300)
    }

    private fun scroll(): Boolean {
        val state = stack.lastOrNull()?.takeIf { it.page == Page.RESULTS } ?: return false
        if ((state.rows + 2) * 2 >= results(state.keyword).size) return false
        stack[stack.lastIndex] = state.copy(rows = state.rows + 2)
        present()
        return true
    }

    private fun tap(x: Int, y: Int) {
        val hit = nodes.filter { node ->
            val bounds = Rect().also(node::getBoundsInScreen)
            node.isClickable && bounds.contains(x, y)
        }.minByOrNull { node -> Rect().also(node::getBoundsInScreen).let { it.width().toLong() * it.height() } }
        hit?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    private fun results(keyword: String) = catalogue.filter {
        it.title.replace(" ", "").contains(keyword.replace(" ", ""))
    }

    private fun pageTree(state: State): Spec = when (state.page) {
        Page.HOME -> Spec(
            className = "android.widget.FrameLayout", bounds = box(0, 0, 1000, 1000), children = listOf(
                text("home_page_titlebar_location_text", address, box(40, 35, 500, 65), clickable = true) {},
                text("home_page_titlebar_shop_tag", station, box(520, 35, 900, 65)),
                Spec(
                    "home_page_titlebar_search_layout", className = "android.widget.FrameLayout", bounds = box(40, 75, 960, 110),
                    clickable = true, children = listOf(text("", "搜索水果", box(80, 80, 400, 105))),
                    action = click { open(State(Page.SEARCH)).also { typed = "" } }
                ),
                Spec(description = "首页，按钮", bounds = box(0, 930, 200, 1000), clickable = true, action = click {}),
            )
        )
        Page.SEARCH -> Spec(
            className = "android.widget.FrameLayout", bounds = box(0, 0, 1000, 1000), children = listOf(
                Spec(
                    "input_bar_edittext", typed, className = "android.widget.EditText", bounds = box(150, 35, 800, 75),
                    clickable = true, editable = true, action = { action, arguments -> typeInto(action, arguments) }
                ),
                text("", "搜索", box(820, 35, 960, 75), clickable = true) { submit() },
            )
        )
        Page.RESULTS -> resultsTree(state)
        Page.DETAIL -> detailTree(state.product!!)
        Page.PASSWORD -> Spec(
            className = "android.widget.FrameLayout", bounds = box(0, 0, 1000, 1000), children = listOf(
                text("", "请输入登录密码", box(100, 200, 900, 240)),
                Spec("password_input", className = "android.widget.EditText", bounds = box(100, 260, 900, 310), editable = true, password = true),
            )
        )
    }

    private fun resultsTree(state: State): Spec {
        val found = results(state.keyword)
        val listTop = 120
        val cards = found.withIndex().mapNotNull { (index, product) ->
            val row = index / 2 - state.rows
            val top = listTop + row * 300
            if (row < 0 || top >= 1000) return@mapNotNull null
            val left = index % 2 * 500
            Spec(
                "scene_root_view-hm_search_goods_item_grid_simple", className = "android.widget.FrameLayout",
                bounds = box(left, top, left + 500, minOf(top + 290, 1000)), clickable = true,
                children = listOfNotNull(
                    Spec(className = "android.widget.ImageView", bounds = box(left + 20, top, left + 480, minOf(top + 170, 1000))),
                    (top + 220).takeIf { it <= 1000 }?.let { text("goods_name", product.title, box(left + 20, top + 180, left + 480, it)) },
                    (top + 260).takeIf { it <= 1000 }?.let { text("goods_price", "¥${product.price}/${product.unit}", box(left + 20, top + 225, left + 300, it)) },
                ),
                action = click { open(State(Page.DETAIL, product = product)) }
            )
        }
        val endTop = listTop + ((found.size + 1) / 2 - state.rows) * 300
        val end = if (found.isEmpty()) text("", "没有找到相关商品", box(100, 300, 900, 340))
        else (endTop + 40).takeIf { endTop < 1000 && it <= 1000 }?.let { text("", "没有更多了", box(300, endTop, 700, it)) }
        return Spec(
            className = "android.widget.FrameLayout", bounds = box(0, 0, 1000, 1000), children = listOf(
                text("tv_search_editable_keyword", state.keyword, box(150, 35, 800, 75), clickable = true) {
                    open(State(Page.SEARCH)).also { typed = state.keyword }
                },
                text("search_filter_sales_sort", "销量", box(400, 80, 600, 110), clickable = true) {},
                Spec(
                    "search_list_view", className = "androidx.recyclerview.widget.RecyclerView", bounds = box(0, listTop, 1000, 1000),
                    scrollable = true, children = cards + listOfNotNull(end),
                    action = { action, _ -> action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && scroll() }
                ),
            )
        )
    }

    private fun detailTree(product: Product): Spec {
        val parameters = product.parameters.mapIndexed { index, (name, value) ->
            val top = 600 + index * 40
            Spec(className = "android.widget.LinearLayout", bounds = box(40, top, 960, top + 35), children = listOf(
                text("", name, box(40, top, 300, top + 35)),
                text("", value, box(320, top, 960, top + 35)),
            ))
        }
        return Spec(
            className = "android.widget.FrameLayout", bounds = box(0, 0, 1000, 1000), children = listOf(
                Spec("ll_detail_tool_top_layout", className = "android.widget.LinearLayout", bounds = box(0, 0, 1000, 60)),
                Spec(
                    "ultron_recycler_view", className = "androidx.recyclerview.widget.RecyclerView", bounds = box(0, 60, 1000, 920),
                    scrollable = true, children = listOf(
                        Spec("image_layout", className = "android.widget.FrameLayout", bounds = box(0, 60, 1000, 450)),
                        Spec(className = "android.widget.LinearLayout", bounds = box(40, 470, 960, 500), children = listOf(
                            text("tv_new_price", "¥${product.price}/${product.unit}", box(40, 470, 500, 500)),
                        )),
                        text("", product.title, box(40, 520, 960, 560)),
                        Spec("item_prop", className = "android.widget.LinearLayout", bounds = box(40, 600, 960, 880), children = parameters),
                    )
                ),
                Spec("ultron_bottom_layout", className = "android.widget.LinearLayout", bounds = box(0, 920, 1000, 1000), children = listOf(
                    Spec("ll_detail_add_cart", className = "android.widget.LinearLayout", bounds = box(500, 920, 1000, 1000), clickable = true, action = click {}),
                )),
            )
        )
    }

    private fun typeInto(action: Int, arguments: Bundle?): Boolean = when (action) {
        AccessibilityNodeInfo.ACTION_SET_TEXT -> {
            typed = arguments?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString().orEmpty()
            event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, nodesById.getValue("input_bar_edittext"))
            present()
            true
        }
        AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id -> submit().let { true }
        AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_FOCUS -> true
        else -> false
    }

    private fun submit() {
        if (typed.isBlank()) return
        searches += typed
        open(State(Page.RESULTS, keyword = typed.trim()))
    }

    private fun click(block: () -> Unit): (Int, Bundle?) -> Boolean = { action, _ ->
        if (action == AccessibilityNodeInfo.ACTION_CLICK) block()
        action == AccessibilityNodeInfo.ACTION_CLICK
    }

    private fun text(id: String, value: String, bounds: Rect, clickable: Boolean = false, onClick: (() -> Unit)? = null) =
        Spec(id, value, className = "android.widget.TextView", bounds = bounds, clickable = clickable, action = onClick?.let(::click))

    /** Bounds given in thousandths of the screen's width and height. */
    private fun box(left: Int, top: Int, right: Int, bottom: Int) =
        Rect(left * width / 1000, top * height / 1000, right * width / 1000, bottom * height / 1000)

    /** Rebuilds the windows the service sees from the current state. */
    private fun present() {
        val windows = mutableListOf<AccessibilityWindowInfo>()
        val built = mutableListOf<Pair<String, AccessibilityNodeInfo>>()
        val state = stack.lastOrNull()
        windows += window(30, AccessibilityWindowInfo.TYPE_SYSTEM, 3, Rect(0, 0, width, height / 40), false,
            Spec(className = "android.widget.FrameLayout", bounds = Rect(0, 0, width, height / 40)), "com.android.systemui", mutableListOf())
        if (state != null) {
            windows += window(10, AccessibilityWindowInfo.TYPE_APPLICATION, 1, Rect(0, 0, width, height), foreground == PACKAGE,
                pageTree(state), PACKAGE, built)
            if (foreground == PACKAGE && state.page == Page.SEARCH) {
                windows += window(20, AccessibilityWindowInfo.TYPE_INPUT_METHOD, 2, Rect(0, height * 6 / 10, width, height), false,
                    Spec(className = "android.widget.FrameLayout", bounds = Rect(0, height * 6 / 10, width, height)), KEYBOARD, mutableListOf())
            }
        }
        if (foreground != PACKAGE) {
            windows += window(40, AccessibilityWindowInfo.TYPE_APPLICATION, 4, Rect(0, 0, width, height), true,
                Spec(className = "android.widget.FrameLayout", bounds = Rect(0, 0, width, height)), foreground, mutableListOf())
        }
        nodesById = built.filter { it.first.isNotEmpty() }.toMap()
        nodes = built.map { it.second }
        shadowOf(service).setWindows(windows)
    }

    private fun window(
        id: Int, type: Int, layer: Int, bounds: Rect, focused: Boolean, tree: Spec, owner: String,
        built: MutableList<Pair<String, AccessibilityNodeInfo>>,
    ): AccessibilityWindowInfo {
        val window = AccessibilityWindowInfo.obtain()
        val shadow = Shadow.extract<ShadowAccessibilityWindowInfo>(window)
        shadow.setId(id)
        shadow.setType(type)
        shadow.setLayer(layer)
        shadow.setBoundsInScreen(bounds)
        shadow.setActive(focused)
        shadow.setFocused(focused)
        shadow.setRoot(node(tree, owner, window, stack.lastOrNull(), built))
        return window
    }

    private fun node(
        spec: Spec, owner: String, window: AccessibilityWindowInfo, page: State?,
        built: MutableList<Pair<String, AccessibilityNodeInfo>>,
    ): AccessibilityNodeInfo {
        val info = AccessibilityNodeInfo.obtain()
        info.packageName = owner
        if (spec.id.isNotEmpty()) info.viewIdResourceName = "$owner:id/${spec.id}"
        info.text = spec.text.ifEmpty { null }
        info.contentDescription = spec.description.ifEmpty { null }
        info.className = spec.className
        info.setBoundsInScreen(spec.bounds)
        info.isVisibleToUser = true
        info.isClickable = spec.clickable
        info.isEditable = spec.editable
        info.isScrollable = spec.scrollable
        info.isPassword = spec.password
        val shadow = Shadow.extract<ShadowAccessibilityNodeInfo>(info)
        shadow.setAccessibilityWindowInfo(window)
        shadow.setOnPerformActionListener { action, arguments ->
            // A node read before the page changed no longer exists.
            val handled = stack.lastOrNull() === page && foreground == owner && spec.action?.invoke(action, arguments) == true
            if (handled && action == AccessibilityNodeInfo.ACTION_CLICK) event(AccessibilityEvent.TYPE_VIEW_CLICKED, info)
            if (handled && action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) event(AccessibilityEvent.TYPE_VIEW_SCROLLED, info)
            handled
        }
        spec.children.forEach { shadow.addChild(node(it, owner, window, page, built)) }
        built += spec.id to info
        return info
    }

    private fun event(type: Int, source: AccessibilityNodeInfo) {
        val event = AccessibilityEvent.obtain(type)
        event.packageName = source.packageName
        event.eventTime = SystemClock.uptimeMillis()
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(source)
        service.onAccessibilityEvent(event)
    }

    companion object {
        const val PACKAGE = "com.wudaokou.hippo"
        const val KEYBOARD = "com.android.inputmethod.latin"
    }
}
