/*
 * Text with integer edge coordinates; confidence defaults to 1, and the two extra confidences stay
 * null unless given.
 */
package com.teldavo.lychee.model

data class TextBox(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val confidence: Float = 1f,
    val source: String = "node",
    val group: String = "",
    val detectionConfidence: Float? = null,
    val recognitionConfidence: Float? = null
)
