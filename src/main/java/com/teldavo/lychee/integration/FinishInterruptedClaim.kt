/*
 * Marks an interrupted claim as UNKNOWN, passing its attempt count as the expected attempt.
 */
package com.teldavo.lychee.integration

internal suspend fun SystemImportActivity.finishInterruptedClaim(
    claim: ImportEntry
): ImportEntry {
    return repository.finish(
        claim.draft.id,
        ImportStatus.UNKNOWN,
        "录入流程被中断，请核对系统",
        expectedAttempt = claim.attempts
    )
}
