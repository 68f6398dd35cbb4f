/*
 * Turns an import batch progress snapshot and its entries into a single summary line and a list of
 * notices for the user. project picks the summary from the first matching condition in a fixed
 * priority order. It then keeps only those page and operation messages that are not blank, do not
 * repeat an entry's success message, and are not routine progress phrases. The object holds no
 * state, so calls need no order.
 */
package com.teldavo.lychee.integration

internal object ImportUiStatus {
    data class Projection(
        val summary: String,
        val notices: List<String>
    )

    fun project(
        progress: ImportBatchProgress.Snapshot,
        entries: List<ImportEntry>,
        loading: Boolean = false,
        prefilling: Boolean = false,
        pageMessage: String = "",
        operationMessage: String = ""
    ): Projection {
        /**
         * The first true branch wins, so phase and unknown-count checks outrank the loading and
         * prefilling flags; e.g. phase PAUSED with unknown = 2 yields the unknown-result text, not
         * the paused text.
         */
        val summary = when {
            progress.phase == ImportBatchProgress.Phase.PAUSING -> "等待本条结果后暂停"
            progress.inFlight > 0 || progress.phase == ImportBatchProgress.Phase.IMPORTING ->
                "正在连续导入本批记录"
            progress.unknown > 0 -> "${progress.unknown} 条结果未知，请先到后台核验"
            progress.phase == ImportBatchProgress.Phase.COMPLETED ->
                "本次所选 ${progress.success} 条已全部导入"
            progress.phase == ImportBatchProgress.Phase.WAITING_LOGIN ->
                "等待登录，完成后继续本次导入"
            progress.phase == ImportBatchProgress.Phase.PAUSED ->
                "导入已暂停，剩余 ${progress.remaining} 条"
            progress.blockedReason == ImportBatchProgress.BlockedReason.NO_BATCH ->
                "可登录并浏览管理系统后台"
            loading -> "正在读取本批记录"
            prefilling -> "正在准备本批字段"
            progress.failed > 0 ->
                "${progress.failed} 条未完成，${progress.ready} 条可继续导入"
            progress.ready > 0 && progress.incomplete > 0 ->
                "${progress.ready} 条可导入，${progress.incomplete} 条待补充"
            progress.incomplete > 0 -> "${progress.incomplete} 条待补充，可点修改处理"
            progress.ready > 0 -> "${progress.ready} 条待导入"
            else -> "本批次没有待导入记录"
        }
        /**
         * Success messages of entries, kept as a set so a notice identical to one is dropped.
         */
        val successMessages = entries
            .filter { it.status == ImportStatus.SUCCESS }
            .map { it.lastMessage }
            .filter(String::isNotBlank)
            .toSet()
        /**
         * Page message stays before operation message; equal messages keep one copy, and two
         * blanks give an empty list.
         */
        val notices = listOf(pageMessage, operationMessage)
            .filter { it.isNotBlank() && it !in successMessages && !routine(it) }
            .distinct()
        return Projection(summary = summary, notices = notices)
    }

    // Routine progress messages that are not shown as notices.
    private fun routine(value: String): Boolean {
        if (value in setOf(
                "正在连接客户系统，请先完成登录",
                "正在连接管理系统后台，请先完成登录",
                "正在加载后台，请由本人完成登录",
                "请在后台页面完成登录",
                "请在后台页面手动登录，再打开后台首页",
                "已确认后台登录和只读字典可用",
                "报价已预填，登录系统后会自动匹配品种与采集地区的收购商档案",
                "报价已准备，登录后可直接导入",
                "字段已准备，可直接导入",
                "字段已准备；缺项的记录可修改补充",
                "已自动填充，核对后确认录入",
                "修改已保存，可继续导入",
                "修改已保存，请在完整预览中确认录入",
                "正在检查登录并导入",
                "正在连续导入本批记录",
                "正在逐条录入已批准内容",
                "已准备：系统档案与表单字段已逐项核对",
                "已开始一次保存请求",
                "本轮导入结束，未完成记录可修改后再导入",
                "本轮录入结束，请查看逐条结果",
                "导入已暂停，剩余记录保留",
                "录入已暂停，请核对本条结果和剩余审批记录",
                "本条完成后暂停，后续记录保留",
                "本条完成后暂停，后续记录暂不执行",
                "请登录管理系统后台，成功后自动导入本次记录",
                "请完成登录，随后自动导入本次完整记录",
                "请登录管理系统后台，成功后自动录入本次已审批记录",
                "请登录客户系统，成功后自动录入本次已审批记录"
            )
        ) return true
        // Strings outside the fixed set still count as routine when the whole string matches a
        // counted or prefixed pattern.
        return value.matches(Regex("^(?:字段已准备，可导入 [0-9]+ 条|填充完成，可录入 [0-9]+ 条；请查看表单，有错再修改|正在填充第 [0-9]+/[0-9]+ 条：.*|正在准备来源标签：.*)$"))
    }
}
