/*
 * Supplies the fixed walkthrough for the system import flow by pairing each guide page and target
 * with a tour step. The step texts say the tutorial only shows an in-memory preview and never
 * contacts the backend or checks login.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.ui.TourTarget
import com.teldavo.lychee.ui.UsageTourStep

/**
 * Every step gets the same leading 1, the IMPORT_PREVIEW tour target and the same trailing label,
 * so only the title and body differ.
 */
private fun createStep(page: ImportGuidePage, target: ImportGuideTarget, title: String, body: String) =
    ImportGuideStep(page, target, UsageTourStep(1, TourTarget.IMPORT_PREVIEW, title, body, "管理系统后台"))

/**
 * The steps run in this order, all on the PREVIEW page: preview card, then login entry, then
 * confirm.
 */
fun systemImportGuideSteps(): List<ImportGuideStep> = listOf(
    createStep(ImportGuidePage.PREVIEW, ImportGuideTarget.PREVIEW_CARD, "左右预览，有错再修改", "本批全部商品在 App 内左右滑动查看，页码显示‘第 N / 共 M’。核对类型、品种、包装价、净重和元/市斤报价；有错点‘修改’，保存后返回预览。收购商按固定格式‘爬虫测试-地区’自动填写。采集依据按需展开，缺字段先补充。教程仅展示内存预览。"),
    createStep(ImportGuidePage.PREVIEW, ImportGuideTarget.LOGIN_ENTRY, "登录管理系统后台", "点这里或主页面底部‘系统’进入后台，由本人完成登录。一键导入等待登录时，登录及页面就绪后会续接本次请求；取消、离开或重建页面后需重新点击导入。登录失效时先重新登录。教程不会请求后台或检查登录。"),
    createStep(ImportGuidePage.PREVIEW, ImportGuideTarget.CONFIRM, "一次导入整批，查看处理结果", "点一次‘一键导入 N 条’连续保存整批就绪记录，底部显示已导入与剩余。明确失败留待处理，其他记录继续，成功自动跳过；可点‘本条完成后暂停’。结果未知先到后台核验，再用‘系统核验后记录结果’确认是否已保存。处理原因后点‘继续导入 N 条’。")
)
