package com.teldavo.lychee.ui

import com.teldavo.lychee.update.DownloadProgress
import com.teldavo.lychee.update.UpdateRelease
import com.teldavo.lychee.update.VerifiedUpdate

/**
 * What the update panel shows. error marks the message as a failure; busy is derived from the
 * phase and is true while a restore, check, download or install check is in flight.
 */
data class UpdateUiState(
    val phase: UpdatePhase = UpdatePhase.RESTORING,
    val currentVersion: String = "",
    val release: UpdateRelease? = null,
    val verified: VerifiedUpdate? = null,
    val progress: DownloadProgress? = null,
    val message: String = "",
    val error: Boolean = false,
    val installationConfirmed: Boolean = false,
) {
    /**
     * AVAILABLE, READY and IDLE are the phases that are not busy.
     */
    val busy: Boolean
        get() = phase == UpdatePhase.RESTORING || phase == UpdatePhase.CHECKING ||
            phase == UpdatePhase.DOWNLOADING || phase == UpdatePhase.PREPARING_INSTALL

    /**
     * The result of a check. A release that is already downloaded and verified stays ready to
     * install; any other release replaces the verified package, and none means up to date.
     */
    fun checkedRelease(available: UpdateRelease?): UpdateUiState = when {
        // No release also drops the verified package and any progress.
        available == null -> copy(phase = UpdatePhase.IDLE, release = null, verified = null, progress = null, message = "当前已是最新版本", error = false)
        // Data-class equality against the verified package's release; with nothing verified the
        // right side is null and never equals a non-null release. verified is kept.
        available == verified?.release -> copy(phase = UpdatePhase.READY, release = available, progress = null, message = "更新已下载，可继续安装", error = false)
        else -> copy(phase = UpdatePhase.AVAILABLE, release = available, verified = null, progress = null, message = "发现新版本 ${available.versionName}", error = false)
    }

    /**
     * After a failed install check: the package still stored (if any) is the verified one, the
     * known release stays offered for download, and the failure is shown as an error.
     */
    fun installationRevalidated(stored: VerifiedUpdate?, failure: String): UpdateUiState {
        // The stored package's release wins over the one in state, since that is what can be
        // installed.
        val known = stored?.release ?: release
        return copy(
            phase = when {
                // Checked first, so a stored package gives READY even when the state had no
                // release.
                stored != null -> UpdatePhase.READY
                known != null -> UpdatePhase.AVAILABLE
                else -> UpdatePhase.IDLE
            },
            release = known,
            verified = stored,
            progress = null,
            message = failure,
            error = true,
        )
    }
}
