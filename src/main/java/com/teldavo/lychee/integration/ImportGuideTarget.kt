/*
 * Names each screen spot that an import guide step can point to.
 */
package com.teldavo.lychee.integration

enum class ImportGuideTarget {
    HEADER, LOGIN_ENTRY, PREVIEW_CARD, PRICES, EVIDENCE, MODIFY, EDIT_VARIETY,
    EDIT_PARTNER, EDIT_PRICE_TYPE, EDIT_PRICES, SAVE_EDIT, CONFIRM, BACKEND_RETURN, BACKEND_SESSION, BACKEND_HOME
}
