/*
 * Three counts reported by a save: inserted, duplicates and pending.
 */
package com.teldavo.lychee.model

data class SaveResult(
    val inserted: Int,
    val duplicates: Int,
    val pending: Int
)
