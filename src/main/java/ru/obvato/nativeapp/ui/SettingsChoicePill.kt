/*
 * One selectable pill of a choice row in settings. The selected pill gets the accent tint and a
 * brighter border; the label is shown as given, so callers pass it through uiText.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state: the caller owns which pill is selected, passing selected and changing it in
 * onClick.
 */
@Composable
fun SettingsChoicePill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // selectable with Role.RadioButton handles the click and reports the pill to accessibility as
    // one option of a group. A selected pill uses accent at 22% alpha with a 1.5 dp accentBright
    // border; an unselected one uses surfaceAlt with a 0.5 dp divider border.
    Surface(
        modifier = modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) MyMaxColors.accent.copy(alpha = 0.22f) else MyMaxColors.surfaceAlt,
        border = BorderStroke(if (selected) 1.5.dp else 0.5.dp, if (selected) MyMaxColors.accentBright else MyMaxColors.divider),
    ) {
        // fillMaxWidth with centered text centers the label in the width the caller gives; one
        // line with an ellipsis keeps every pill the same height when a label is too long.
        Text(
            label,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 9.dp),
            color = if (selected) MyMaxColors.textPrimary else MyMaxColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
