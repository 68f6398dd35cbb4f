/*
 * Re-reads the batch's products, rebuilds its entries and approves the plan only if it still
 * matches what the user confirmed. The flow calls draftFor for each product that has a source
 * category, filters the entries, shows them if the generation is current, recomputes the ready
 * plan and compares it with the expected pairs before approving.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.data.CollectionRepository

internal suspend fun SystemImportActivity.approveFreshEntries(expected: List<Pair<String, String>>, generation: Long): List<ImportEntry> {
    // 从系统列表再次发现样本。
    val products = CollectionRepository(this).products(batchId)
    products.filter { ImportRules.sourceCategory(ImportSource.from(it)) != null }.forEach { product ->
        repository.draftFor(product)
    }
    val freshEntries = repository.entries(batchId).filter { included(it.draft.source) }
    // 进入提交临界区前必须确认系统模型仍是本次启动冻结的批次。
    if (!isBatchCurrent(generation)) return emptyList()
    applyFreshEntries(freshEntries, generation)
    val freshPlan = ImportBatchProgress.evaluate(batchId, freshEntries, excludedIds, unsupportedCount)
    // 刷新结果必须与用户启动提交时看到的完整确认集合一致。
    check(freshPlan.readyPlan.toMap() == expected.toMap()) { "整批预览或记录状态已改变，请重新核对后导入" }
    // If approval throws, the fresh entries are shown again without a generation check, and the
    // error is rethrown.
    return try { repository.approvePlan(expected) } catch (error: Exception) { applyFreshEntriesIfAlive(freshEntries); throw error }
}
