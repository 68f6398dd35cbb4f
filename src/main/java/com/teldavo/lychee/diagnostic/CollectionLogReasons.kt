/*
 * Maps user-facing stop and failure messages to short, stable reason codes for diagnostic logs.
 * Matching is on the exact whole string, so a reworded message no longer matches its code.
 */
package com.teldavo.lychee.diagnostic

internal object CollectionLogReasons {
    /**
     * Several messages share one code, for example both screen-lock messages give "screen-locked".
     * A null message or any text not listed here yields "unclassified", so the result is never
     * null.
     */
    fun code(message: String?): String {
        return when (message) {
            "返回后列表位置发生变化，已保留已采商品并停止" -> "list-position-changed"
            "暂停后原列表位置未核实，已停止" -> "list-position-changed"
            "详情页身份发生变化" -> "detail-identity-changed"
            "整轮查询后配送地点发生变化，本批次需核对采集地点" -> "context-changed"
            "无障碍服务断开，已采记录保留" -> "service-disconnected"
            "已离开盒马，采集已停止；已采商品保留" -> "left-app"
            "遮挡持续超过15秒，未恢复盒马页面；已采商品保留" -> "window-obstructed"
            "请保持手机解锁并亮屏" -> "screen-locked"
            "手机锁屏，采集已停止" -> "screen-locked"
            "当前搜索列表未核实" -> "results-unverified"
            "当前页面受保护，无法读取截图" -> "secure-window"
            "请先在手机安装并登录盒马" -> "target-not-installed"
            "截图频率受系统限制，采集已停止" -> "screenshot-throttled"
            "限定返回步骤内未确认原搜索列表，采集已停止" -> "return-unverified"
            "检测到采集流程之外的页面操作，采集已停止；已采商品保留" ->
                "unexpected-interaction"
            "目标控件已变化，旧点击取消" -> "control-changed"
            "检测到手动操作盒马，采集已停止；已采商品保留" -> "manual-interaction"
            "配送地点或配送站发生变化，已停止混合采集" -> "context-changed"
            "盒马提示验证或加载异常，已保存结果并停止" -> "verification-or-load-blocked"
            "用户停止" -> "user-stop"
            "读取期间详情页身份发生变化" -> "detail-identity-changed"
            "用户停止，已采商品保存" -> "user-stop"
            "当前页面包含密码输入，采集已停止" -> "credential-page"
            "搜索词与当前结果不一致" -> "results-unverified"
            "弹窗反复出现，已停止并保留结果" -> "repeated-popup"
            "未读到盒马当前配送站，请确认首页配送位置后重新开始" ->
                "context-unverified"
            "目标控件已消失" -> "control-changed"
            "无障碍服务中断，采集已停止" -> "service-interrupted"
            else -> "unclassified"
        }
    }
}
