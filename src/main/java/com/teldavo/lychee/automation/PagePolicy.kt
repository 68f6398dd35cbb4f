/*
 * Classifies screen text from the automation target into page states. Plain text lists or
 * positioned boxes are matched against fixed phrases and screen-height bands, and every call is
 * stateless.
 */
package com.teldavo.lychee.automation

import com.teldavo.lychee.model.TextBox
import kotlin.math.abs
import kotlin.math.max

object PagePolicy {
    const val TARGET = "com.sankuai.meituan"

    /**
     * Checks run in order, so a page with both a verification phrase and a login phrase reports
     * verification; null means no stop condition.
     */
    fun blockedReason(texts: List<String>): String? {
        val joined = texts.joinToString("\n")
        return when {
            listOf("当前设备或账号存在异常", "账号异常", "设备异常").any(joined::contains) ->
                "小象提示设备或账号异常，请在美团处理后重新开始"
            listOf("人机验证", "拖动滑块", "安全验证", "验证身份").any(joined::contains) ->
                "出现人工验证，请在美团完成后重新开始"
            listOf("手机号登录", "短信验证码", "请输入验证码", "登录账号",
                "支付密码", "确认付款", "提交订单", "银行卡").any(joined::contains) ->
                "当前为登录、支付或个人资料页面，采集已停止"
            listOf("加载失败", "网络不给力", "网络异常", "网络连接失败").any(joined::contains) ->
                "小象页面加载失败，请确认页面恢复后重新开始"
            else -> null
        }
    }

    fun teldavo(texts: List<String>): Boolean {
        val joined = texts.joinToString("\n")
        if (!joined.contains("小象")) return false
        // Category plus cart is enough; otherwise any one of the four home-page phrases decides.
        if (joined.contains("分类") && joined.contains("购物车")) return true
        return listOf("配送至", "搜商品", "会员", "买菜").any(joined::contains)
    }

    fun queryHeader(
        boxes: List<TextBox>,
        height: Int
    ): Boolean {
        // At height 2000, only boxes with bottoms below 500 count.
        val top = boxes.filter { it.top >= 0 && it.bottom < height * 0.25 }
        val keywords = top.filter { it.text.trim() == "荔枝" }
        val actions = top.filter { it.text.trim() in setOf("搜索", "取消") }
        // Vertical centers must differ by less than the keyword height, with a 40 px minimum:
        // centers 100 and 130 pass.
        val fresh = keywords.any { keyword ->
            actions.any { action ->
                abs((keyword.top + keyword.bottom) / 2 -
                    (action.top + action.bottom) / 2) <
                    max(40, keyword.bottom - keyword.top)
            }
        }
        return fresh || resultsHeader(boxes, height)
    }

    fun resultsHeader(boxes: List<TextBox>, height: Int): Boolean {
        val keywords = boxes.filter {
            it.text.trim() == "荔枝" && it.top >= 0 && it.bottom < height * 0.18
        }
        val sortTabs = boxes.filter {
            it.text.trim() in setOf("综合", "销量", "价格") &&
                it.top >= 0 && it.bottom < height * 0.25
        }
        // At height 2000, tabs with tops at 300 and 320 under a keyword ending at 200 pass: they
        // are within 240 below it and spread under 80.
        return keywords.any { keyword ->
            val tabs = sortTabs.filter {
                it.top > keyword.bottom && it.top - keyword.bottom < height * 0.12
            }
            tabs.map { it.text.trim() }.distinct().size >= 2 &&
                tabs.maxOf { it.top } - tabs.minOf { it.top } < height * 0.04
        }
    }

    /**
     * Each entry is tested alone, so a phrase split across two texts is missed.
     */
    fun noResults(texts: List<String>): Boolean = texts.any { text ->
        listOf(
            "没有找到相关商品",
            "暂无相关商品",
            "暂无搜索结果",
            "未找到相关商品",
            "没有搜索结果"
        ).any(text::contains)
    }

    fun endOfList(texts: List<String>): Boolean = texts.any { text ->
        listOf(
            "没有更多商品",
            "没有更多了",
            "已经到底了",
            "已展示全部商品"
        ).any(text::contains)
    }

    /**
     * Gives the top of the highest heading that is horizontally centered, or null.
     */
    fun recommendationBoundary(
        boxes: List<TextBox>,
        width: Int,
        height: Int
    ): Int? = boxes.filter {
        it.text.trim() in setOf("热卖商品", "猜你喜欢", "为你推荐", "大家都在买") &&
            !it.group.startsWith("visual-card-") &&
            it.top >= height * 0.2 &&
            (width * 0.2).toInt() <= (it.left + it.right) / 2 &&
            (it.left + it.right) / 2 <= (width * 0.8).toInt()
    }.minOfOrNull(TextBox::top)
}
