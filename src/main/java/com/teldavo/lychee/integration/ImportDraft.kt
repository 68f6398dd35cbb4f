/*
 * Holds one imported price record awaiting review; only its id and source are required.
 */
package com.teldavo.lychee.integration

/**
 * Category and price type default to null and every text field to an empty string, so a draft can
 * be built step by step.
 */
data class ImportDraft(
    val id: String,
    val source: ImportSource,
    val category: Int? = null,
    val priceType: Int? = null,
    val varietyId: String = "",
    val varietyName: String = "",
    val partnerId: String = "",
    val partnerName: String = "",
    val city: String = "",
    val priceDate: String = "",
    val pricePerJin: String = "",
    val manualReason: String = "",
    val sourceCity: String = "",
    val highPricePerJin: String = "",
    val lowPricePerJin: String = "",
    val salePricePerJin: String = ""
)
