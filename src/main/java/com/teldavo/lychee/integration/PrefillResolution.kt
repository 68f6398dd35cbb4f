/*
 * Chosen prefill option, null by default, plus a required explanation.
 */
package com.teldavo.lychee.integration

data class PrefillResolution(
    val option: PrefillOption? = null,
    val explanation: String
)
