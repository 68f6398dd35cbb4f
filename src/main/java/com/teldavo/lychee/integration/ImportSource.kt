/*
 * Turns one product row into a flat record for an import, keyed by the source run id and row id.
 * The companion factory copies run, point and capture time from the row itself and the rest from
 * its product, so every field except the two ids is a non-null string.
 */
package com.teldavo.lychee.integration

import com.teldavo.lychee.model.ProductRow

/**
 * Only the two ids are required, and every other field defaults to an empty string, so partial
 * sources can be built without nulls.
 */
data class ImportSource(
    val sourceRunId: String,
    val sourceProductId: Long,
    val brand: String = "",
    val productName: String = "",
    val variety: String = "",
    val platform: String = "",
    val point: String = "",
    val origin: String = "",
    val sourcePrice: String = "",
    val sourceUnit: String = "",
    val netWeightG: String = "",
    val priceObservedAt: String = "",
    val capturedAt: String = "",
    val evidence: String = "",
    val spec: String = "",
    val sourcePriceType: String = "",
    val originalTitle: String = "",
    val varietyStatus: String = "",
    val detailStatus: String = "",
    val sourceReason: String = ""
) {
    companion object {
        /**
         * Price and net weight are rendered with toPlainString, and a null becomes an empty
         * string. originalTitle comes from product.name.
         */
        fun from(row: ProductRow): ImportSource {
            val product = row.product
            return ImportSource(
                sourceRunId = row.runId,
                sourceProductId = row.id,
                brand = product.brand,
                productName = product.productName,
                variety = product.variety,
                platform = product.platform,
                point = row.point,
                origin = product.origin,
                sourcePrice = product.price?.toPlainString().orEmpty(),
                sourceUnit = product.priceUnit,
                netWeightG = product.netWeightG?.toPlainString().orEmpty(),
                priceObservedAt = product.priceObservedAt,
                capturedAt = row.capturedAt,
                evidence = product.evidence,
                spec = product.spec,
                sourcePriceType = product.priceType,
                originalTitle = product.name,
                varietyStatus = product.varietyStatus,
                detailStatus = product.detailStatus,
                sourceReason = product.reason
            )
        }
    }
}
