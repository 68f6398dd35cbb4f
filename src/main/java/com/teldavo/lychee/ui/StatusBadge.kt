package com.teldavo.lychee.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A small label; warning badges use the warning colours, the others the accent colours.
 */
@Composable
fun StatusBadge(label: String, warning: Boolean) {
    // Background comes before padding, so the soft fill also covers the 8×2 dp around the text.
    Text(
        text = label,
        modifier = Modifier
            .background(
                if (warning) CollectorColors.WarningSoft else CollectorColors.AccentSoft,
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (warning) CollectorColors.Warning else CollectorColors.Accent,
        style = MaterialTheme.typography.labelMedium,
    )
}
