/*
 * Data holder for one keyed reread: its region bounds, text boxes, attributes and an error string
 * that defaults when omitted.
 */
package com.teldavo.lychee.ocr

import com.teldavo.lychee.model.HemaAttribute
import com.teldavo.lychee.model.HemaRect
import com.teldavo.lychee.model.TextBox

data class OcrFieldReread(val key: String, val bounds: HemaRect, val boxes: List<TextBox>, val attributes: List<HemaAttribute>, val error: String = "")
