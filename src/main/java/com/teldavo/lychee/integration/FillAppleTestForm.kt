/*
 * Fills the apple test form in the web view. It refreshes the preview's entry under the ledger
 * lock, then stops if the entry changed since preview or fails local checks. Otherwise it passes
 * the built form values to the controller.
 */
package com.teldavo.lychee.integration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun SystemImportActivity.fillAppleTestForm(token: String, preview: ImportDraft) {
    try {
        val current = ledgerGate.withLock {
            // The refresh reads and updates the repository on the IO dispatcher while ledgerGate
            // is held.
            withContext(Dispatchers.IO) { refreshPreviewEntry(preview) }
        }
        // Drops the result if the activity was disposed or a newer preparation replaced the token.
        if (disposed || token != preparedToken) return
        replace(current)
        // Refuses to fill when the stored draft's digest no longer matches the previewed one.
        if (ImportRules.digest(current.draft) != ImportRules.digest(preview))
            error("预览后数据已改变，请重新查看苹果表单")
        val localErrors = ImportPreviewRules.localErrors(current.draft, true)
        if (localErrors.isNotEmpty()) error(localErrors.joinToString("；"))
        val prices = ImportRules.targetPrices(preview)
        val values = JSONObject()
            .put("isAppleTest", true)
            .put("sourceFruit", "苹果")
            .put("category", 1)
            .put("priceType", preview.priceType)
            .put("varietyId", "")
            .put("varietyName", preview.varietyName)
            .put("partnerId", preview.partnerId)
            .put("partnerName", preview.partnerName)
            .put("priceDate", preview.priceDate)
            .put("highPricePerJin", prices.highPricePerJin)
            .put("lowPricePerJin", prices.lowPricePerJin)
            .put("salePricePerJin", prices.salePricePerJin)
        setWebVisible(true)
        controller.prepareAppleTest(token, values)
    } catch (error: Exception) {
        // Errors are reported only while the activity is live and the token is still current.
        if (!disposed && token == preparedToken) {
            cancelLoginRequest()
            report(error, "测试表单未填写")
        }
    }
}
