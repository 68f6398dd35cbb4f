/*
 * Carries one candidate product with its name, variety, spec and optional price, plus evidence,
 * confidence and detail attributes.
 */
package com.teldavo.lychee.model

import java.math.BigDecimal

/**
 * Only name, variety, spec and price need values; productName defaults to name, and price and
 * netWeightG may be null.
 */
data class ProductCandidate(
    val name: String,
    val variety: String,
    val spec: String,
    val price: BigDecimal?,
    val priceType: String = "展示价",
    val priceUnit: String = "",
    val evidence: String = "",
    val confidence: Float = 1f,
    val reason: String = "",
    val brand: String = "",
    val productName: String = name,
    val netWeightG: BigDecimal? = null,
    val varietyStatus: String = "",
    val origin: String = "",
    val detailStatus: String = "",
    val priceObservedAt: String = "",
    val platform: String = "小象"
)
