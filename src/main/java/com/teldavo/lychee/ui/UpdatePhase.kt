package com.teldavo.lychee.ui

/**
 * The update life-cycle, as UI state rather than booleans.
 */
enum class UpdatePhase {
    /**
     * Reordering the entries changes each phase's ordinal and compareTo result.
     */
    RESTORING,
    IDLE,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    READY,
    PREPARING_INSTALL,
    INSTALLER_OPENED,
    UNAVAILABLE,
}
