/*
 * Suspends until the wrapped deferred is completed, then returns its lookup result, which may be
 * null.
 */
package com.teldavo.lychee.integration

import kotlinx.coroutines.CompletableDeferred

internal class AwaitSourcePartnerResult(
    private val deferred: CompletableDeferred<SystemImportActivity.LookupResult?>,
) {
    suspend operator fun invoke(): SystemImportActivity.LookupResult? = deferred.await()
}
