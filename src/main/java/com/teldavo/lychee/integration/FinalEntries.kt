/*
 * Looks up each plan id's entry in plan order and skips ids that return null; the second value of
 * each pair is ignored.
 */
package com.teldavo.lychee.integration

private class FinalEntries(
    private val plan: List<Pair<String, String>>,
    private val activity: SystemImportActivity,
) {
    suspend operator fun invoke(): List<ImportEntry> = plan.mapNotNull { (id, _) -> activity.repository.entry(id) }
}
