/*
 * Renders an app-update section inside a settings panel from an UpdateUiState snapshot, showing
 * the current and offered versions, release notes, a status message, download progress and
 * phase-dependent buttons. What appears is decided by state.phase, state.busy, state.release,
 * state.verified and the caller's collecting flag. The panel keeps no state beyond a remembered
 * progress fraction, and it passes button taps unchanged to the four callbacks, so the caller
 * drives every phase change.
 */
package com.teldavo.lychee.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppUpdatePanel(
    state: UpdateUiState,
    collecting: Boolean,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
) {
    SettingsPanel {
        Text(
            text = "当前版本 ${state.currentVersion}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The new-version block appears only when a release is known, and its size is printed in
        // MB by formatUpdateBytes.
        state.release?.let { release ->
            Text(
                text = "新版本 ${release.versionName} · ${formatUpdateBytes(release.sizeBytes)}",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            // Notes that hold only whitespace count as absent, so neither the heading nor the body
            // is shown.
            if (release.releaseNotes.isNotBlank()) {
                Text(
                    text = "更新说明",
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = release.releaseNotes,
                    modifier = Modifier.padding(top = 4.dp),
                    color = CollectorColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (state.message.isNotBlank()) {
            Text(
                text = state.message,
                modifier = Modifier.padding(top = 10.dp),
                color = if (state.error) {
                    MaterialTheme.colorScheme.error
                } else {
                    CollectorColors.Muted
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The bar is determinate only while downloading with a known positive total. Without a
        // total, and in any other busy phase, an indeterminate bar is shown instead.
        if (state.phase == UpdatePhase.DOWNLOADING) {
            val progress = state.progress
            if (progress != null && progress.totalBytes > 0) {
                // The fraction lambda is rebuilt only when the progress object changes. For
                // example, 5,242,880 of 10,485,760 bytes gives 0.5, and coerceIn clamps any
                // overshoot to 1.
                val value = remember(progress) {
                    { (progress.downloadedBytes.toDouble() / progress.totalBytes).toFloat().coerceIn(0f, 1f) }
                }
                LinearProgressIndicator(
                    progress = value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                )
                Text(
                    text = "${formatUpdateBytes(progress.downloadedBytes)} / ${formatUpdateBytes(progress.totalBytes)}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = CollectorColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                )
            }
        } else if (state.busy) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
            )
        }
        // A verified package cannot be installed during collection, so this hint explains why the
        // install button below is disabled.
        if (collecting && state.verified != null) {
            Text(
                text = "结束采集后可安装更新。",
                modifier = Modifier.padding(top = 8.dp),
                color = CollectorColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Cancel is offered only while checking or downloading. The restoring,
            // preparing-install and unavailable phases show no actions, and once the installer is
            // open only a prompt is shown.
            when (state.phase) {
                UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING -> {
                    OutlinedButton(onClick = onCancel) {
                        Text("取消")
                    }
                }
                UpdatePhase.RESTORING, UpdatePhase.PREPARING_INSTALL -> {}
                UpdatePhase.UNAVAILABLE -> {}
                UpdatePhase.INSTALLER_OPENED -> {
                    Text(
                        "请先在系统页面完成或取消安装。",
                        color = CollectorColors.Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> {
                    // In any other phase, install is offered when a verified package exists,
                    // otherwise download when a release is known, and a check button is always
                    // added.
                    if (state.verified != null) {
                        CollectorPrimaryButton(
                            text = "安装更新",
                            onClick = onInstall,
                            enabled = !collecting,
                        )
                    } else if (state.release != null) {
                        CollectorPrimaryButton(
                            text = "下载更新",
                            onClick = onDownload,
                        )
                    }
                    OutlinedButton(onClick = onCheck) {
                        Text("检查更新")
                    }
                }
            }
        }
    }
}

/**
 * Divides by 1024 twice and keeps one decimal, so 1,572,864 bytes prints "1.5 MB". Locale.CHINA
 * uses a dot as the decimal separator.
 */
private fun formatUpdateBytes(bytes: Long): String =
    String.format(Locale.CHINA, "%.1f MB", bytes / 1024.0 / 1024.0)
