/*
 * Bundles text boxes and attributes with their reread records, plus a separate count of omitted
 * rereads.
 */
package com.teldavo.lychee.ocr

import com.teldavo.lychee.model.HemaAttribute
import com.teldavo.lychee.model.TextBox

data class OcrFieldResult(val boxes: List<TextBox>, val attributes: List<HemaAttribute>, val rereads: List<OcrFieldReread>, val omittedRereads: Int)
