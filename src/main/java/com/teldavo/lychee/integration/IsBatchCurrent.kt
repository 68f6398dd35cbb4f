package com.teldavo.lychee.integration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches to Main before calling batchStillCurrent, so the generation check reads activity
 * state on the UI thread.
 */
internal suspend fun SystemImportActivity.isBatchCurrent(generation: Long): Boolean = withContext(Dispatchers.Main) {
    SystemImportActivity.batchStillCurrent(this@isBatchCurrent, generation)
}
