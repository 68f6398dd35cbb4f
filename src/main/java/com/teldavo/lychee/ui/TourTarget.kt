/*
 * Enumerates the fixed tour target keys; the NAV_ and SETTINGS_ prefixes group related entries,
 * and declaration order sets each ordinal.
 */
package com.teldavo.lychee.ui

enum class TourTarget {
    NAV_COLLECTION,
    NAV_RESULTS,
    NAV_SYSTEM,
    NAV_SETTINGS,
    SERVICE,
    KEYWORDS,
    QUICK_KEYWORDS,
    TASK_OPTIONS,
    ADVANCED_OPTIONS,
    CONSENT,
    COLLECTION_ACTION,
    COLLECTION_STATUS,
    BATCHES,
    RESULTS_FILTER,
    RESULTS_SEARCH,
    RESULT_ITEM,
    EXPORT,
    IMPORT_PREVIEW,
    SETTINGS_SERVICE,
    SETTINGS_CONSENT,
    SETTINGS_HELP,
    SETTINGS_LOGS,
    SETTINGS_STATUS,
}
