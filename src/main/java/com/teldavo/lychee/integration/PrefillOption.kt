/*
 * Selectable prefill choice with identifier, name and optional detail, defaulting empty.
 */
package com.teldavo.lychee.integration

data class PrefillOption(
    val id: String,
    val name: String,
    val detail: String = ""
)
