/*
 * Lays out the notifications and ghost-mode switches for quick setup, separated by a divider. Each
 * switch shows its state's current value and writes the toggled value back into the caller's
 * MutableState.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.QuickSetupNotificationsCard(
    notifications: MutableState<Boolean>,
    ghostMode: MutableState<Boolean>
) {
    SettingsSwitchRow(
        uiText("Уведомления"),
        uiText("Показывать уведомления о новых сообщениях."),
        notifications.value
    ) { notifications.value = it }
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = MyMaxColors.divider)
    // This card only flips the ghostMode flag. Keeping read marks on the device is left to
    // whatever code reads that flag.
    SettingsSwitchRow(
        uiText("Призрак"),
        uiText("В чатах прочтения остаются на этом устройстве."),
        ghostMode.value
    ) { ghostMode.value = it }
}
