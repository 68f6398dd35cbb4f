/*
 * An exported cell value, either a formatted decimal or plain text.
 */
package com.teldavo.lychee.export

import java.math.BigDecimal

sealed class Cell {
    data class Number(val value: BigDecimal, val format: String = "0.00") : Cell()
    data class Text(val value: String) : Cell()
}
