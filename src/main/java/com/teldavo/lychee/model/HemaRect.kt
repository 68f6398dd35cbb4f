/*
 * Integer rectangle given by its four edge coordinates, with value-based equality.
 */
package com.teldavo.lychee.model

data class HemaRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
