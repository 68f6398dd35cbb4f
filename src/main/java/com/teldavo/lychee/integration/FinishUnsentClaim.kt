/*
 * Closes a claim that was never sent. The status is UNKNOWN when the activity was disposed and
 * FAILED otherwise, each with its own message.
 */
package com.teldavo.lychee.integration

internal suspend fun SystemImportActivity.finishUnsentClaim(
    claim: ImportEntry
): ImportEntry {
    // Read once so the status and the message agree.
    val cancelledByDisposal = disposed
    return repository.finish(
        claim.draft.id,
        when {
            !cancelledByDisposal -> ImportStatus.FAILED
            else -> ImportStatus.UNKNOWN
        },
        when {
            cancelledByDisposal -> "领取后录入页面已关闭，未自动重试"
            else -> "导入已取消或登录检查已失效，本条尚未发送"
        },
        expectedAttempt = claim.attempts
    )
}
