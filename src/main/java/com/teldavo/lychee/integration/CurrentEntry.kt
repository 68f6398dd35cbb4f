/*
 * When invoked, reads the repository entry for the stored id.
 */
package com.teldavo.lychee.integration

private class CurrentEntry(
    private val activity: SystemImportActivity,
    private val id: String,
) {
    suspend operator fun invoke() = activity.repository.entry(id)
}
