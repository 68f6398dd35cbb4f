/*
 * Holds three per-jin prices as strings: high, low and sale.
 */
package com.teldavo.lychee.integration

data class ImportTargetPrices(
    val highPricePerJin: String,
    val lowPricePerJin: String,
    val salePricePerJin: String
)
