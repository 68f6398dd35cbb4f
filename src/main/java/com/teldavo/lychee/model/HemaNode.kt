/*
 * Node identified by an index path and an id, with text, an optional description and class name,
 * and its left, top, right and bottom edges.
 */
package com.teldavo.lychee.model

data class HemaNode(
    val path: List<Int>,
    val id: String,
    val text: String,
    val description: String = "",
    val className: String = "",
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
