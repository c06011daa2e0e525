/*
 * Shows a battery-saver switch row tied to a boolean state owned by the caller: the row reads the
 * state's value as its checked flag, and each toggle writes the new value straight back into that
 * state.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.BatterySaverSetupRow(batterySaver: MutableState<Boolean>) {
    val title = uiText("Экономия батареи")
    val description = uiText("Снизить фоновую активность приложения.")
    // Keyed on the state object, so the same callback is reused across recompositions and rebuilt
    // only when a different state is passed in.
    val onCheckedChange = remember(batterySaver) { { on: Boolean -> batterySaver.value = on } }
    SettingsSwitchRow(
        title = title,
        subtitle = description,
        checked = batterySaver.value,
        onCheckedChange = onCheckedChange,
    )
}
