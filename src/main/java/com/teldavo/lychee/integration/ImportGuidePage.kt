/*
 * Lists the pages an import guide step can appear on.
 */
package com.teldavo.lychee.integration

enum class ImportGuidePage {
    PREVIEW, EDITOR, BACKEND
}
