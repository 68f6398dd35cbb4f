/*
 * Card holding a name, spec and fruit, plus the index path of its title and its bounds.
 */
package com.teldavo.lychee.model

data class HemaCard(
    val name: String,
    val spec: String,
    val fruit: String,
    val titlePath: List<Int>,
    val bounds: HemaRect,
)
