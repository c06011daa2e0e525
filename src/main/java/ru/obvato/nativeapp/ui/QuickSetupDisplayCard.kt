/*
 * Lays out the display part of quick setup: a reduce-motion switch, then headed choice groups for
 * chat list layout and message density. Each control reads a MutableState owned by the caller and
 * writes the new value straight back into it, so a change shows up wherever the caller reads that
 * state.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.obvato.nativeapp.protocol.ChatDensity
import ru.obvato.nativeapp.protocol.ChatListLayout

@Composable
internal fun ColumnScope.QuickSetupDisplayCard(
    reduceMotion: MutableState<Boolean>,
    chatListLayout: MutableState<ChatListLayout>,
    chatDensity: MutableState<ChatDensity>
) {
    SettingsSwitchRow(
        uiText("Меньше анимаций"),
        uiText("Упростить переходы и отключить анимацию стикеров."),
        reduceMotion.value
    ) { reduceMotion.value = it }
    Text(uiText("Вид списка"), modifier = Modifier.padding(top = 8.dp, bottom = 6.dp), color = MyMaxColors.textPrimary)
    // Every ChatListLayout entry is offered, so a new enum entry becomes a choice here with no
    // other change.
    SetupChoices(ChatListLayout.entries, chatListLayout.value, ChatListLayout::label) { chatListLayout.value = it }
    Text(uiText("Плотность сообщений"), modifier = Modifier.padding(top = 8.dp, bottom = 6.dp), color = MyMaxColors.textPrimary)
    SetupChoices(ChatDensity.entries, chatDensity.value, ChatDensity::label) { chatDensity.value = it }
}
