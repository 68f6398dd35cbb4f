/*
 * Finishing uses the claim's attempt count as the expected attempt. The repository is closed
 * whether or not there was an active entry.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.diagnostic.AppLog

/**
 * 录入页面销毁时调用：把仍在进行的录入标记为状态未知，保存失败时记录错误日志，
 * 最后关闭仓库。
 */
internal suspend fun releaseActiveImport(active: ImportEntry?, repository: ImportRepository) {
    active?.let {
        // A failed finish is only logged, so close() is still reached.
        runCatching {
            repository.finish(
                it.draft.id, ImportStatus.UNKNOWN,
                "录入页面已关闭，保存结果需核验", expectedAttempt = it.attempts
            )
        }.onFailure { error ->
            AppLog.error("Import", "关闭录入页面时保存核验状态失败", error)
        }
    }
    repository.close()
}
