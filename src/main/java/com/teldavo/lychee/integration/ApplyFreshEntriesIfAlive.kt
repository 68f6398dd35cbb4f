/*
 * Shows entries on the main thread unless the activity is disposed, with no generation check.
 */
package com.teldavo.lychee.integration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SystemImportActivity.applyFreshEntriesIfAlive(fresh: List<ImportEntry>) = withContext(Dispatchers.Main) {
    if (!disposed) setEntries(fresh)
}
