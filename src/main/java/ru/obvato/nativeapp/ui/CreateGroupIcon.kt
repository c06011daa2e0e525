/*
 * Shows the add icon for creating a group or channel, with a description picked from the language
 * setting.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.obvato.nativeapp.protocol.MyMaxLanguage
import ru.obvato.nativeapp.protocol.MyMaxSettings

@Composable
internal fun CreateGroupIcon(settings: MyMaxSettings) {
    Icon(
        Icons.Filled.Add,
        contentDescription = if (settings.language == MyMaxLanguage.ENGLISH) {
            "Create group or channel"
        } else {
            "Создать группу или канал"
        },
    )
}
