/*
 * Shows freshly loaded entries on the main thread, but only for the current batch generation.
 */
package com.teldavo.lychee.integration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SystemImportActivity.applyFreshEntries(fresh: List<ImportEntry>, generation: Long) = withContext(Dispatchers.Main) {
    // Entries from a generation that is no longer current are discarded.
    if (SystemImportActivity.batchStillCurrent(this@applyFreshEntries, generation)) setEntries(fresh)
}
