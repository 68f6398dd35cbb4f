package com.teldavo.lychee.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A full-width card that stacks its content in a padded column.
 */
@Composable
fun SettingsPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // contentColor sets Ink as the default for text inside, so content needs no colour of its own.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = CollectorColors.Surface,
        contentColor = CollectorColors.Ink,
        border = BorderStroke(1.dp, CollectorColors.Divider),
    ) {
        // The padding is inside the surface, so border and rounded corners enclose it.
        Column(Modifier.padding(16.dp), content = content)
    }
}
