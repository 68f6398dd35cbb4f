/*
 * Holds two ProductCandidate lists, products and pending, returned together as one value.
 */
package com.teldavo.lychee.model

data class ParseResult(
    val products: List<ProductCandidate>,
    val pending: List<ProductCandidate>
)
