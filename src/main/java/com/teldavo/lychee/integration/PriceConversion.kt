/*
 * Price result; requiresManual defaults true whenever the given pricePerJin is blank.
 */
package com.teldavo.lychee.integration

data class PriceConversion(
    val pricePerJin: String = "",
    val explanation: String,
    val requiresManual: Boolean = pricePerJin.isBlank()
)
