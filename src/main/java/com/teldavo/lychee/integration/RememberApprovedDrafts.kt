/*
 * Stores mapping records for the drafts of the approved entries.
 */
package com.teldavo.lychee.integration

internal suspend fun SystemImportActivity.rememberApprovedDrafts(approved: List<ImportEntry>): Result<Unit> = runCatching {
    // 写入失败包装为 Result 返回，不向调用方抛出。
    mappings.remember(approved.map(ImportEntry::draft))
    // Drops remember's return value so the result is Result<Unit>.
    Unit
}
