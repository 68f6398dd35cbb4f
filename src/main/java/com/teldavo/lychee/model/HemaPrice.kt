/*
 * Immutable price record whose amount is a BigDecimal, so decimal values are stored without
 * floating-point rounding.
 */
package com.teldavo.lychee.model

import java.math.BigDecimal

data class HemaPrice(
    val amount: BigDecimal,
    val unit: String,
    val kind: String,
    val scope: String,
    val evidence: String,
    val unitEvidence: String
)
