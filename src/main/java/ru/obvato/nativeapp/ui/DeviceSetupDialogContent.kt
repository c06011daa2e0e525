/*
 * Renders the body of a device setup dialog: two groups of choices bound to caller-owned
 * MutableState holders, followed by a one-line summary of the suggested setup. Picking an option
 * writes straight into priority or spacing, so the caller reads the user's selection from those
 * same states. The suggested value is only displayed and is never changed here.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.ChatDensity
import ru.obvato.nativeapp.protocol.QuickSetupRecommendation
import ru.obvato.nativeapp.protocol.SetupPriority
import ru.obvato.nativeapp.protocol.SetupSpacing

@Composable
internal fun DeviceSetupDialogContent(
    suggested: QuickSetupRecommendation,
    priority: MutableState<SetupPriority>,
    spacing: MutableState<SetupSpacing>
) {
    // The height is capped at 440 dp and scrolls, so taller content stays within that bound.
    Column(
        modifier = Modifier
            .heightIn(max = 440.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(uiText("Можно оставить «Авто» или указать, что тебе удобнее."), color = MyMaxColors.textSecondary)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(uiText("Что важнее?"), color = MyMaxColors.textPrimary, fontWeight = FontWeight.Medium)
            // Every SetupPriority entry is offered; the callback assigns the picked entry back to
            // the state, which recomposes the choices with the new selection.
            SetupChoices(SetupPriority.entries, priority.value, SetupPriority::label) { priority.value = it }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(uiText("Как расположить чаты и сообщения?"), color = MyMaxColors.textPrimary, fontWeight = FontWeight.Medium)
            // The spacing choices follow the same state pattern.
            SetupChoices(SetupSpacing.entries, spacing.value, SetupSpacing::label) { spacing.value = it }
        }
        HorizontalDivider(color = MyMaxColors.divider)
        // Each part is picked from one field of suggested and joined with " · ". Any density other
        // than COMPACT shows the spacious label.
        Text(
            "${uiText(if (suggested.reduceMotion) "Меньше анимаций" else "Обычные анимации")} · " +
                uiText(if (suggested.batterySaver) "Экономия включена" else "Экономия выключена") + " · " +
                uiText(if (suggested.chatDensity == ChatDensity.COMPACT) "Компактный вид" else "Свободный вид"),
            color = MyMaxColors.textSecondary,
            fontSize = 13.sp
        )
    }
}
