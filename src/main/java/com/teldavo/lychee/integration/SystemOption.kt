/*
 * Selectable option with an id, a name and a detail that defaults to empty.
 */
package com.teldavo.lychee.integration

data class SystemOption(val id: String, val name: String, val detail: String = "")
