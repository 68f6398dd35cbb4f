/*
 * When invoked, passes the final plan unchanged to the repository's approvePlan.
 */
package com.teldavo.lychee.integration

private class SnapshotEntries(
    private val activity: SystemImportActivity,
    private val finalPlan: List<Pair<String, String>>,
) {
    suspend operator fun invoke() = activity.repository.approvePlan(finalPlan)
}
