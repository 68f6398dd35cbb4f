/*
 * Pairs a field key with the HemaRect bounds that go with it.
 */
package com.teldavo.lychee.model

data class HemaFieldReread(val key: String, val bounds: HemaRect)
