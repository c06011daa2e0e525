/*
 * The appearance settings, a tab for each AppearancePage. Profile leads to the profile's own
 * appearance; Interface holds the theme, the accent with its own HEX colour, the chat list and tab
 * layout, the bottom bar's style and the page transitions' effect and speed; Chats holds a preview of two messages, their look, the chat backdrop
 * and the look of deleted messages. Each change goes to onChange, which keeps it in the settings.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.AccentPreset
import ru.obvato.nativeapp.protocol.InterfaceAppearance
import ru.obvato.nativeapp.protocol.MyMaxSettings
import ru.obvato.nativeapp.protocol.NavigationStyle
import ru.obvato.nativeapp.protocol.PageEffect
import ru.obvato.nativeapp.protocol.PageSpeed
import ru.obvato.nativeapp.protocol.ThemePreset
import ru.obvato.nativeapp.protocol.hexColorPattern

/**
 * onChange takes a transform of the whole settings rather than a new value, so each control copies
 * only its own fields. The tab row picks the page, and the body below it shows that page's
 * controls.
 */
@Composable
internal fun AppearanceSettings(
    settings: MyMaxSettings,
    backButton: @Composable () -> Unit,
    onChange: ((MyMaxSettings) -> MyMaxSettings) -> Unit,
    onOpenProfileAppearance: () -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the chosen tab across configuration changes; the first opening always
    // starts on INTERFACE.
    var page by rememberSaveable { mutableStateOf(AppearancePage.INTERFACE) }
    val look = settings.interfaceAppearance
    // Lifts a change of InterfaceAppearance into a change of the whole settings, so nested fields
    // are edited without rebuilding anything else.
    fun interfaceChange(change: (InterfaceAppearance) -> InterfaceAppearance) =
        onChange { it.copy(interfaceAppearance = change(it.interfaceAppearance)) }
    Column(Modifier.fillMaxSize().background(MyMaxColors.background).statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The caller supplies the back icon's content, and the tap goes to onBack.
            IconButton(onBack) { backButton() }
            Text(uiText("Оформление"), color = MyMaxColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is one chip per AppearancePage entry, in declaration order, and the chip for
            // the current page is the selected one.
            AppearancePage.entries.forEach { FilterChip(page == it, { page = it }, label = { Text(uiText(it.label)) }) }
        }
        // weight(1f) gives the body the space left under the header and the chips. Because the
        // padding comes after verticalScroll, it sits inside the scrolled content rather than
        // around the viewport.
        Column(
            Modifier.weight(1f).pageMotion(page.ordinal, settings).verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (page) {
                // The profile tab holds only a link out to the profile's own appearance screen.
                AppearancePage.PROFILE -> SettingsLink(uiText("Оформление в MyMAX"), uiText("Темы, баннер и вид чатов"), onOpenProfileAppearance)
                AppearancePage.INTERFACE -> {
                    ThemeControls(settings, onChange)
                    // Unlike the other controls here, this one hands back a whole
                    // InterfaceAppearance, which replaces the current one as it is.
                    InterfaceLayoutControls(look) { next -> interfaceChange { next } }
                    NavigationEditor(look.navigation) { next -> interfaceChange { it.copy(navigation = next) } }
                    Text(uiText("Нижняя панель"), color = MyMaxColors.textPrimary, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // zip pairs styles with labels by position, so the labels must follow
                        // NavigationStyle's declaration order. zip also stops at the shorter list,
                        // so a style beyond the third would get no chip.
                        NavigationStyle.entries.zip(listOf("Капсула", "Линия", "Иконки")).forEach { (style, label) ->
                            FilterChip(settings.navigationStyle == style, { onChange { it.copy(navigationStyle = style) } }, label = { Text(uiText(label)) })
                        }
                    }
                    Text(uiText("Переходы между экранами"), color = MyMaxColors.textPrimary, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        PageEffect.entries.forEach { effect -> FilterChip(look.pageEffect == effect, { interfaceChange { it.copy(pageEffect = effect) } }, label = { Text(uiText(effect.label)) }) }
                    }
                    Text(uiText("Скорость переходов"), color = MyMaxColors.textPrimary, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        PageSpeed.entries.forEach { speed -> FilterChip(look.pageSpeed == speed, { interfaceChange { it.copy(pageSpeed = speed) } }, label = { Text(uiText(speed.label)) }) }
                    }
                }
                AppearancePage.CHATS -> {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The incoming preview passes false to both StyledBubble and the shape.
                        // The outgoing one passes true, and its End-arranged row pushes it to the
                        // end edge.
                        StyledBubble(look.messageLook, false, messageBubbleShape(settings.bubbleStyle, false, settings.bubbleRadiusDp)) { AppearanceChatPreviewIncoming(settings) }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            StyledBubble(look.messageLook, true, messageBubbleShape(settings.bubbleStyle, true, settings.bubbleRadiusDp)) { AppearanceChatPreviewOutgoing(settings) }
                        }
                    }
                    MessageLookControls(look.messageLook) { next -> interfaceChange { it.copy(messageLook = next) } }
                    // The second argument tells the picker whether a wallpaper path is stored;
                    // setWallpaper sets that path.
                    ChatBackdropPicker(look.chatBackdrop, settings.wallpaperPath != null) { next -> interfaceChange { it.copy(chatBackdrop = next) } }
                    DeletedMessageControls(settings) { next -> interfaceChange { it.copy(deletedMessages = next) } }
                }
            }
        }
    }
}

/** The theme, the accent and its own HEX colour, which applies once it is a valid #RRGGBB. */
@Composable
private fun ThemeControls(settings: MyMaxSettings, onChange: ((MyMaxSettings) -> MyMaxSettings) -> Unit) {
    // Keyed on customAccentHex, so the field resets whenever the stored colour changes, yet keeps
    // unsaved partial input between recompositions.
    var hex by remember(settings.customAccentHex) { mutableStateOf(settings.customAccentHex) }
    Text(uiText("Тема оформления"), color = MyMaxColors.textPrimary, fontWeight = FontWeight.SemiBold)
    // Both preset rows scroll sideways, so any number of entries fits on narrow screens.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ThemePreset.entries.forEach { preset ->
            FilterChip(settings.themePreset == preset, { onChange { it.copy(themePreset = preset) } }, label = { Text(uiText(preset.label)) })
        }
    }
    Text(uiText("Акцентный цвет"), color = MyMaxColors.textPrimary, fontWeight = FontWeight.SemiBold)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        AccentPreset.entries.forEach { accent ->
            FilterChip(settings.accentPreset == accent, { onChange { it.copy(accentPreset = accent) } }, label = { Text(uiText(accent.label)) })
        }
    }
    // The HEX field exists only while the CUSTOM accent is selected.
    if (settings.accentPreset == AccentPreset.CUSTOM) {
        // Each edit is trimmed and kept in the field. It reaches the settings only when the text
        // matches hexColorPattern, so an unfinished colour stays local until it is complete.
        OutlinedTextField(
            hex, { value -> hex = value.trim(); if (hex.matches(hexColorPattern)) onChange { it.copy(customAccentHex = hex) } },
            Modifier.fillMaxWidth(), label = { Text(uiText("Свой HEX-цвет")) }, supportingText = { Text(uiText("Формат: #AABBCC")) }, singleLine = true,
        )
    }
}
