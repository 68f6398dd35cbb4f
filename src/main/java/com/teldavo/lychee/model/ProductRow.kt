/*
 * Wraps a product candidate with its row id, run id, point and capture time.
 */
package com.teldavo.lychee.model

data class ProductRow(
    val id: Long,
    val runId: String,
    val point: String,
    val capturedAt: String,
    val product: ProductCandidate
)
