/*
 * The root of the app that MainActivity starts: it creates the app's parts once and shows its
 * screens inside MyMaxTheme with the saved settings.
 */
package ru.obvato.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.obvato.nativeapp.protocol.MyMaxSettings
import ru.obvato.nativeapp.protocol.PinEngine
import ru.obvato.nativeapp.ui.MyMaxTheme
import ru.obvato.nativeapp.ui.QuickSetupScreen

@Composable
fun App(
    initialChatId: Long?,
    versionCode: Int,
    pinEngine: PinEngine,
    onSecure: (Boolean, () -> Unit) -> Unit,
    backButton: @Composable () -> Unit,
    requestNotificationPermission: () -> Unit,
    onBackTrap: (Boolean, () -> Unit) -> Unit,
) {
    var settings by remember { mutableStateOf(MyMaxSettings()) }
    MyMaxTheme(settings.themePreset, settings.accentPreset, settings.customAccentHex, settings.language, settings.reduceMotion) {
        QuickSetupScreen(settings, settings.language, { settings = settings.copy(language = it) }) { choice ->
            settings = settings.copy(
                reduceMotion = choice.reduceMotion,
                ghostMode = choice.ghostMode,
                notificationsEnabled = choice.notifications,
                batterySaver = choice.batterySaver,
                chatDensity = choice.chatDensity,
                interfaceAppearance = settings.interfaceAppearance.copy(chatListLayout = choice.chatListLayout),
            )
        }
    }
}
