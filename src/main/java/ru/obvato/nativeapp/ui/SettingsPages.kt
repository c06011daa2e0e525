/*
 * The settings tab and its pages: the directory of categories with the app language; the privacy
 * page with the notification, background and battery switches, the way into the settings sheet and
 * the private chats; and the about page with the app update. Each change goes to onChange, which
 * keeps it in the settings.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MyMaxLanguage
import ru.obvato.nativeapp.protocol.MyMaxSettings

/**
 * onChange takes an update function, not a settings value, so the caller applies it to its latest
 * settings; each language row sends a copy that changes only language.
 */
@Composable
internal fun SettingsHome(settings: MyMaxSettings, onChange: ((MyMaxSettings) -> MyMaxSettings) -> Unit, onSelect: (SettingsCategory) -> Unit) {
    // The scroll comes after the status bar padding, so content scrolls below the inset, and the
    // 14 dp padding sits inside the scroll area.
    Column(Modifier.fillMaxSize().background(MyMaxColors.background).statusBarsPadding().verticalScroll(rememberScrollState()).padding(14.dp)) {
        Text(uiText("Настройки"), color = MyMaxColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        SettingsDirectory(onSelect)
        Text(uiText("Язык приложения"), Modifier.padding(top = 14.dp), color = MyMaxColors.textSecondary)
        Row {
            // One option per enum entry, in declaration order; the entry equal to
            // settings.language is shown selected, and tapping it again still calls onChange.
            MyMaxLanguage.entries.forEach { language ->
                Row(Modifier.clickable { onChange { it.copy(language = language) } }) { LanguageOption(language, settings.language == language) }
            }
        }
    }
}

/**
 * title goes through uiText here, so callers pass the source text; backButton only draws the icon,
 * and onBack handles the tap.
 */
@Composable
internal fun SettingsPage(title: String, backButton: @Composable () -> Unit, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(MyMaxColors.background).statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { backButton() }
            Text(uiText(title), color = MyMaxColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        // Only this inner column scrolls, so the header row stays fixed while the content scrolls
        // with 12 dp between rows.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

@Composable
internal fun ColumnScope.PrivacyControls(
    settings: MyMaxSettings,
    onChange: ((MyMaxSettings) -> MyMaxSettings) -> Unit,
    onOpenSheet: () -> Unit,
    onManagePrivateChats: () -> Unit,
) {
    SettingsSwitchRow(uiText("Уведомления"), uiText("Системные уведомления о новых входящих сообщениях"), settings.notificationsEnabled) { on -> onChange { it.copy(notificationsEnabled = on) } }
    // The subtitle follows the switch: it shows one text when sound is on and another when it is
    // off.
    SettingsSwitchRow(uiText("Звук уведомлений"), uiText(if (settings.notificationSoundEnabled) "Звук вкл." else "Без звука"), settings.notificationSoundEnabled) { on -> onChange { it.copy(notificationSoundEnabled = on) } }
    SettingsSwitchRow(uiText("Фоновая работа"), uiText("Удерживать подключение в фоне для стабильных уведомлений"), settings.backgroundService) { on -> onChange { it.copy(backgroundService = on) } }
    // Local state that BatterySaverSetupRow writes; keying remember on settings.batterySaver
    // recreates it whenever the stored value changes elsewhere.
    val batterySaver = remember(settings.batterySaver) { mutableStateOf(settings.batterySaver) }
    BatterySaverSetupRow(batterySaver)
    // Reruns on each local change and forwards the value only when it differs from settings, so a
    // state recreated from settings never calls onChange back. Example: a local change from false
    // to true while settings holds false calls onChange once.
    LaunchedEffect(batterySaver.value) { if (batterySaver.value != settings.batterySaver) onChange { it.copy(batterySaver = batterySaver.value) } }
    SettingsLink(uiText("Настройки MyMAX"), uiText("Активность, сообщения и уведомления"), onOpenSheet)
    SettingsLink(uiText("Приватность и защита"), uiText("Приватность"), onManagePrivateChats)
}

@Composable
internal fun ColumnScope.AboutControls(versionCode: Int, language: MyMaxLanguage) {
    Text(uiText("MyMAX · 1.0v beta"), color = MyMaxColors.textPrimary, fontWeight = FontWeight.SemiBold)
    Text(uiText("Нативный клиент MAX (KMP v1.0.0)"), color = MyMaxColors.textSecondary)
    // The flag is true only for MyMaxLanguage.ENGLISH, so every other language gets the false
    // branch of AppUpdateSection.
    AppUpdateSection(versionCode, language == MyMaxLanguage.ENGLISH)
}
