package com.teldavo.lychee.integration

/** 按认领时的尝试次数完成录入，并返回更新后的条目。*/
internal suspend fun SystemImportActivity.finishClaimedImport(
    claim: ImportEntry,
    status: ImportStatus,
    message: String,
    evidence: String?
): ImportEntry = repository.finish(
    id = claim.draft.id,
    outcome = status,
    message = message,
    evidence = evidence.orEmpty(),
    expectedAttempt = claim.attempts
)
