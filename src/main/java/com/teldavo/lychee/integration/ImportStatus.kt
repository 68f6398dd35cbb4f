/*
 * Enumerates six import states; this enum defines no transitions between them.
 */
package com.teldavo.lychee.integration

enum class ImportStatus {
    DRAFT,
    APPROVED,
    SUBMITTING,
    SUCCESS,
    FAILED,
    UNKNOWN
}
