/*
 * Key/value attribute with its source and evidence, where confidence defaults to 1 and single-box
 * recognition defaults to false.
 */
package com.teldavo.lychee.model

data class HemaAttribute(
    val key: String,
    val value: String,
    val source: String,
    val evidence: String,
    val confidence: Float = 1f,
    val labelRecognitionConfidence: Float? = null,
    val recognitionFromSingleBox: Boolean = false,
)
