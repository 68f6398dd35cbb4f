/*
 * Drives the app's update screen through a StateFlow of UpdateUiState, and builds an OtaUpdater
 * only when the endpoint and public key are non-blank. At construction a recovery coroutine first
 * checks whether an expected version is now installed, and otherwise restores a verified download
 * left pending. check and download each launch one coroutine tagged with a generation ticket, so
 * results from runs superseded by cancel or a newer operation are dropped. For installing,
 * prepareInstallation returns an intent, installerOpened persists the target version code, and
 * installerReturned or refreshInstalledVersion wait for recovery before comparing the installed
 * version against it.
 */
package com.teldavo.lychee.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teldavo.lychee.BuildConfig
import com.teldavo.lychee.automation.CollectionStore
import com.teldavo.lychee.update.ManifestPublicKey
import com.teldavo.lychee.update.ManifestSignatureAlgorithm
import com.teldavo.lychee.update.OtaUpdater
import com.teldavo.lychee.update.UpdateConfiguration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the keys expected_install_version and awaiting_permission, so both outlive this view
     * model instance.
     */
    private val preferences = application.getSharedPreferences("update_ui", Context.MODE_PRIVATE)
    internal val mutableState = MutableStateFlow(UpdateUiState())
    val state = mutableState.asStateFlow()
    /**
     * Only the most recent check or download job; cancel stops this one.
     */
    private var operation: Job? = null
    // Bumped for every new operation so that stale coroutines drop their results.
    @Volatile
    internal var generation = 0L

    /**
     * Null when the endpoint or key is blank; public actions then return early or null, and
     * recovery reports UNAVAILABLE. Trusted hosts are split on commas, trimmed and stripped of
     * blanks, so "a, ,b" becomes {a, b}.
     */
    private val updater: OtaUpdater? = UPDATE_ENDPOINT
        .takeIf { it.isNotBlank() && UPDATE_PUBLIC_KEY.isNotBlank() }
        ?.let { endpoint ->
            OtaUpdater(
                application,
                UpdateConfiguration(
                    manifestUrl = endpoint,
                    allowedDownloadHosts = UPDATE_TRUSTED_HOSTS.split(',')
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                        .toSet(),
                    signingKeys = listOf(
                        ManifestPublicKey(
                            UPDATE_KEY_ID,
                            ManifestSignatureAlgorithm.RSA_SHA256,
                            UPDATE_PUBLIC_KEY,
                        ),
                    ),
                    channel = "stable",
                ),
            )
        }
    /**
     * prepareInstallation, installerReturned and refreshInstalledVersion join this job, so they
     * never run before a pending download is restored. A confirmed install skips the restore
     * entirely.
     */
    private val recovery = viewModelScope.launch {
        if (confirmInstalled()) return@launch
        val client = updater ?: run {
            mutableState.update { it.copy(phase = UpdatePhase.UNAVAILABLE, message = "更新服务暂未配置") }
            return@launch
        }
        try {
            // A null result leaves IDLE with an empty message; otherwise READY with both release
            // and verified filled in.
            val restored = client.restorePending()
            mutableState.update { it.copy(phase = if (restored == null) UpdatePhase.IDLE else UpdatePhase.READY, release = restored?.release, verified = restored, message = if (restored == null) "" else "更新已下载，可继续安装") }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableState.update { it.copy(phase = UpdatePhase.IDLE, message = error.readable(), error = true) }
        }
    }

    fun check() {
        val client = updater ?: return
        // Refused while busy or while the system installer is open, so an install in progress
        // keeps its state.
        if (state.value.busy || state.value.phase == UpdatePhase.INSTALLER_OPENED) return
        // The checks on the ticket below discard this run's outcome once cancel or another
        // operation has bumped the generation.
        val ticket = ++generation
        mutableState.update { it.copy(phase = UpdatePhase.CHECKING, progress = null, message = "正在检查更新…", error = false) }
        operation = viewModelScope.launch {
            try {
                val available = client.check()
                if (ticket == generation) mutableState.update { current -> current.checkedRelease(available) }
            } catch (error: CancellationException) {
                // After cancel() the ticket is already stale, so this resets only on cancellations
                // that did not come through cancel(), which resets by itself.
                if (ticket == generation) resetAfterCancellation()
                throw error
            } catch (error: Exception) {
                if (ticket == generation) mutableState.update { it.copy(phase = it.fallbackPhase(), message = error.readable(), error = true) }
            }
        }
    }

    fun download() {
        val client = updater ?: return
        val current = state.value
        if (current.busy || current.phase == UpdatePhase.INSTALLER_OPENED) return
        // Needs a release found by an earlier check; otherwise nothing happens.
        val release = current.release ?: return
        val ticket = ++generation
        mutableState.update { it.copy(phase = UpdatePhase.DOWNLOADING, progress = null, message = "正在下载更新…", error = false) }
        operation = viewModelScope.launch {
            try {
                // The ticket is tested both before and inside the update lambda, together with the
                // DOWNLOADING phase, so a late progress callback cannot write into a cancelled or
                // finished state.
                val verified = client.download(release) { progress -> if (ticket == generation) mutableState.update { if (ticket == generation && it.phase == UpdatePhase.DOWNLOADING) it.copy(progress = progress) else it } }
                if (ticket == generation) mutableState.update { it.copy(phase = UpdatePhase.READY, release = verified.release, verified = verified, message = "下载与校验完成，可安装更新", error = false) }
            } catch (error: CancellationException) {
                if (ticket == generation) resetAfterCancellation()
                throw error
            } catch (error: Exception) {
                if (ticket == generation) mutableState.update { it.copy(phase = it.fallbackPhase(), message = error.readable(), error = true) }
            }
        }
    }

    fun cancel() {
        // Bumped first so the running coroutine sees a stale ticket and leaves the single reset to
        // the call below.
        generation++
        updater?.cancel()
        operation?.cancel()
        resetAfterCancellation()
    }

    internal fun resetAfterCancellation() {
        // The message is chosen from the phase before the change: DOWNLOADING gives the
        // download-cancelled text, and any other phase gives the check-cancelled text.
        mutableState.update { it.copy(phase = it.fallbackPhase(), progress = null, message = if (it.phase == UpdatePhase.DOWNLOADING) "下载已取消，可重新下载" else "已取消检查", error = false) }
    }

    /**
     * Falls back to the furthest step still held: a verified download gives READY, a known release
     * gives AVAILABLE, and otherwise IDLE.
     */
    internal fun UpdateUiState.fallbackPhase() = when {
        verified != null -> UpdatePhase.READY
        release != null -> UpdatePhase.AVAILABLE
        else -> UpdatePhase.IDLE
    }

    suspend fun prepareInstallation(): Intent? {
        // Waiting here ensures a restored verified download is visible before it is read below.
        recovery.join()
        val client = updater ?: return null
        if (state.value.busy) return null
        // The collection check runs again after installationIntent, because collection may start
        // while that call suspends.
        if (CollectionStore.state.value.running) {
            installBlocked("采集正在进行，请结束采集后安装更新")
            return null
        }
        val verified = state.value.verified ?: run {
            installBlocked("请先下载更新")
            return null
        }
        // On success the phase returns to READY with an empty message, and the caller launches the
        // returned intent.
        mutableState.update { it.copy(phase = UpdatePhase.PREPARING_INSTALL, message = "正在确认安装包…", error = false) }
        return try {
            val installation = client.installationIntent(verified)
            if (CollectionStore.state.value.running) {
                installBlocked("采集正在进行，请结束采集后安装更新")
                return null
            }
            mutableState.update { it.copy(phase = UpdatePhase.READY, message = "") }
            installation
        } catch (error: CancellationException) {
            mutableState.update { it.copy(phase = it.fallbackPhase(), message = "安装确认已取消，可稍后重试") }
            throw error
        } catch (error: Exception) {
            // Re-reads the pending download after a failure; a failed read counts as nothing
            // pending, and installationRevalidated merges the result with the error text.
            val current = try {
                client.restorePending()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ignored: Exception) {
                null
            }
            mutableState.update { it.installationRevalidated(current, error.readable()) }
            null
        }
    }

    fun canInstallPackages(): Boolean = updater?.canInstallPackages() == true

    fun unknownSourcesIntent(): Intent? = updater?.unknownSourcesIntent()

    /**
     * The flag is persisted before leaving for settings; consumePermissionReturn clears it, so
     * only the first return afterwards reports true.
     */
    fun awaitPermission() {
        preferences.edit().putBoolean("awaiting_permission", true).apply()
        mutableState.update { it.copy(message = "请允许本应用安装更新，返回后继续", error = false) }
    }

    fun consumePermissionReturn(): Boolean {
        if (!preferences.getBoolean("awaiting_permission", false)) return false
        preferences.edit().putBoolean("awaiting_permission", false).apply()
        return true
    }

    fun installerOpened() {
        // Works only with a verified release, whose versionCode becomes the target that
        // confirmInstalled compares against.
        val version = state.value.verified?.release?.versionCode ?: return
        preferences.edit().putLong("expected_install_version", version).apply()
        mutableState.update { it.copy(phase = UpdatePhase.INSTALLER_OPENED, message = "请在系统安装页面确认更新", error = false, installationConfirmed = false) }
    }

    fun installBlocked(message: String) = mutableState.update { it.copy(phase = it.fallbackPhase(), message = message, error = true) }

    /**
     * If the install is neither confirmed nor now detected, the message is picked with cancelled
     * first, then failed, then unconfirmed, and the error flag is set only for failed.
     */
    fun installerReturned(cancelled: Boolean, failed: Boolean) {
        viewModelScope.launch {
            recovery.join()
            if (!state.value.installationConfirmed && !confirmInstalled()) {
                mutableState.update { it.copy(phase = it.fallbackPhase(), message = when {
                    cancelled -> "已取消安装，更新包保留，可稍后继续"
                    failed -> "系统未完成安装，请检查安装权限和可用空间后重试"
                    else -> "安装结果尚未确认，可稍后继续安装"
                }, error = failed) }
            }
        }
    }

    fun refreshInstalledVersion() {
        viewModelScope.launch {
            recovery.join()
            confirmInstalled()
        }
    }

    /**
     * Always refreshes currentVersion, then returns false when no target is stored (0) or the
     * installed code is lower. With a target of 42, an installed code of 41 gives false and 42 or
     * higher gives true. On true, clearPending failures are swallowed and both preference keys are
     * removed.
     */
    private fun confirmInstalled(): Boolean {
        val expectedVersion = preferences.getLong("expected_install_version", 0L)
        val info = getApplication<Application>().packageManager.getPackageInfo(getApplication<Application>().packageName, 0)
        val name = info.versionName ?: BuildConfig.VERSION_NAME
        mutableState.update { it.copy(currentVersion = name) }
        if (expectedVersion <= 0L || info.longVersionCode < expectedVersion) return false
        runCatching { updater?.clearPending() }
        preferences.edit().remove("expected_install_version").remove("awaiting_permission").apply()
        // Plain assignment instead of update drops release, verified and progress, leaving a fresh
        // IDLE state marked confirmed.
        mutableState.value = UpdateUiState(UpdatePhase.IDLE, currentVersion = name, message = "更新已完成，当前版本 $name", installationConfirmed = true)
        return true
    }

    /**
     * A null or blank exception message falls back to a generic network-retry text.
     */
    internal fun Exception.readable(): String = message?.takeIf { it.isNotBlank() } ?: "更新失败，请检查网络后重试"

    override fun onCleared() {
        // Stops the updater's own work; jobs in viewModelScope are cancelled along with the view
        // model.
        updater?.cancel()
        super.onCleared()
    }

    /**
     * The updater is built only when the endpoint and key here are non-blank; the host list is
     * parsed as comma-separated.
     */
    private companion object {
        const val UPDATE_ENDPOINT = "https://updates.example/api/updates/stable"
        const val UPDATE_TRUSTED_HOSTS = "updates.example"
        const val UPDATE_KEY_ID = "hema-ota-2026-01"
        const val UPDATE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAzT+VJHD71VyUCzn0Dxu7nae6jRIXocLS/JcjQuXdMRVn9tndjsk6LQkjC3RJyD/xf7mRrBTbKiAQCBF5VCgjPrQyqjkjQFxVDl1Q7xHJhRxgxPKTKAQIEeewo5L6vw/riePnQmwjBhl1Ec4tpCEhx2uyZzXxE4ImGtv99aWzmSTWFvdYYsavzZp+QwIq3txe0CNIgakBlXBN7TaRVWiOoDraJtwSIwCHUyKp0EOZmbpACkCHDzLltSQBB+ieA8KHlpnWMRTRc8ow9e28hVW07IR23u9jSKJqIFfMFpkrgpFUjFCkSdw+yXn/13+RWg2noDUD/jr+SMX+cI5U0pOLixziiuXKWiHImAiXV5hbkpeyKaWsLmAS9tIPIUeIujOKBTKICjpUuclcj9iJceFYn5Y7SjksxUUpISJoKMIdAS3ifwWgem8v03fZtx8kVHr8h4rtc45eDwGmhd7Wxb8yym1YLJV4I2b/Um8lM5b2uNC/Snw+y/7xQmlwcgVxf6ydAgMBAAE="
    }
}
