/*
 * The controls of the owner's profile appearance: banner (photo or video, fade, height, autoplay),
 * avatar frame, live avatar and nickname style with its colours. Every change goes through
 * ProfileAppearanceStore, whose answer replaces the shared appearance state, so the header above
 * and the profile tab show it at once and it is kept on the device.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.rememberFilePicker
import ru.obvato.nativeapp.setLiveAvatar
import ru.obvato.nativeapp.protocol.BannerFade
import ru.obvato.nativeapp.protocol.BannerHeight
import ru.obvato.nativeapp.protocol.LiveAvatar
import ru.obvato.nativeapp.protocol.NicknameStyle
import ru.obvato.nativeapp.protocol.ProfileAppearance
import ru.obvato.nativeapp.protocol.ProfileAppearanceStore
import ru.obvato.nativeapp.protocol.ProfileFrame

/**
 * current is read from appearance.value once per composition. Each control writes the store's
 * returned ProfileAppearance back into appearance, which recomposes this screen with the new
 * values. ownerId may be null and is passed unchanged to every store call.
 */
@Composable
internal fun ProfileAppearanceControls(ownerId: Long?, store: ProfileAppearanceStore, appearance: MutableState<ProfileAppearance>) {
    // Used for the live-avatar calls, which are suspend functions, unlike the banner, cover and
    // nickname calls made directly below.
    val scope = rememberCoroutineScope()
    val current = appearance.value
    // A snapshot taken at composition. Each cover control copies it with one field changed, so
    // changing the fade keeps the height, autoplay and frame shown at that moment.
    val cover = current.cover
    // Both error flags are remembered without a key, so they stay set until the next pick of the
    // same kind, even if ownerId changes.
    var bannerFailed by remember { mutableStateOf(false) }
    var avatarFailed by remember { mutableStateOf(false) }
    // A null answer of the store means the file was refused, and the old banner stays.
    val pickBanner = rememberFilePicker(30_000_000, onReadError = { bannerFailed = true }) { file ->
        val next = store.setBanner(ownerId, file)
        // Cleared on every accepted file, so a later successful pick hides the earlier error.
        bannerFailed = next == null
        next?.let { appearance.value = it }
    }
    // The picker's limit is LiveAvatar.MAX_BYTES. setLiveAvatar receives appearance itself, so any
    // update happens there, and its Boolean result only drives the error flag: false shows the
    // message.
    val pickAvatar = rememberFilePicker(LiveAvatar.MAX_BYTES, onReadError = { avatarFailed = true }) { file ->
        scope.launch { avatarFailed = !setLiveAvatar(file, store, ownerId, appearance) }
    }
    // Typed colours are kept as typed; only a valid #RRGGBB reaches the store.
    var firstHex by remember(ownerId) { mutableStateOf(current.nicknameColorHex) }
    // Both fields are keyed by ownerId, so switching owner reloads them from the new appearance.
    // For the same owner, a colour changed elsewhere does not refresh the typed text.
    var secondHex by remember(ownerId) { mutableStateOf(current.nicknameSecondHex) }

    // Four cards in a fixed order: banner, avatar frame, live avatar and nickname colour.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AppearanceCard(uiText("Баннер")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One picker call accepts both image and video MIME types, and the 30_000_000-byte
                // limit given above applies to either.
                TextButton(onClick = { pickBanner("image/*,video/*") }) { Text(uiText("Фото или видео"), color = MyMaxColors.accentBright) }
                if (current.bannerPath != null) {
                    // The delete button appears only while bannerPath is set. clearBanner's result
                    // is assigned directly, with no null check, unlike setBanner's.
                    TextButton(onClick = { appearance.value = store.clearBanner(ownerId) }) { Text(uiText("Удалить"), color = MyMaxColors.danger) }
                }
            }
            // The "30 МБ" in the message matches the 30_000_000-byte limit passed to pickBanner.
            if (bannerFailed) Text(uiText("Не удалось открыть баннер. Выберите фото или видео до 30 МБ."), color = MyMaxColors.danger, fontSize = 13.sp)
            // Each option pairs a value with its Russian label, and the pill whose value equals
            // cover.fade is marked selected.
            ChoiceRow(
                uiText("Переход баннера"),
                listOf(BannerFade.SOFT to "Мягкий", BannerFade.DEEP to "Глубокий", BannerFade.NONE to "Чёткий"),
                cover.fade,
            ) { appearance.value = store.setCoverStyle(ownerId, cover.copy(fade = it)) }
            ChoiceRow(
                uiText("Высота баннера"),
                listOf(BannerHeight.COMPACT to "Низкий", BannerHeight.STANDARD to "Средний", BannerHeight.TALL to "Высокий"),
                cover.height,
            ) { appearance.value = store.setCoverStyle(ownerId, cover.copy(height = it)) }
            // setCoverStyle answers at once, so the switch moves as soon as appearance is
            // replaced.
            SettingsSwitchRow(uiText("Автовоспроизведение баннера"), uiText("При выключении виден первый кадр"), cover.playVideo) {
                appearance.value = store.setCoverStyle(ownerId, cover.copy(playVideo = it))
            }
        }
        AppearanceCard(uiText("Рамка аватарки")) {
            // The six frames are split into two rows of three, so each pill gets a third of the
            // width through ChoiceRow's weight.
            listOf(
                listOf(ProfileFrame.NONE to "Без рамки", ProfileFrame.ACCENT to "Акцент", ProfileFrame.GRADIENT to "Градиент"),
                listOf(ProfileFrame.NEON to "Неон", ProfileFrame.ICE to "Лёд", ProfileFrame.FIRE to "Огонь"),
            ).forEach { row ->
                ChoiceRow(null, row, cover.frame) { appearance.value = store.setCoverStyle(ownerId, cover.copy(frame = it)) }
            }
        }
        AppearanceCard(uiText("Живая аватарка")) {
            // The "10 МБ" in this text is informational. The enforced limit is
            // LiveAvatar.MAX_BYTES, passed to pickAvatar.
            Text(uiText("GIF, MP4 или WebM до 10 МБ. Звук отключён."), color = MyMaxColors.textSecondary, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { pickAvatar("image/gif,video/mp4,video/webm") }) { Text(uiText("Заменить аватарку"), color = MyMaxColors.accentBright) }
                if (current.liveAvatar != null) {
                    // Removal passes null to the store inside a coroutine. A null answer leaves
                    // appearance as it was and sets no error flag.
                    TextButton(onClick = { scope.launch { store.setLiveAvatar(ownerId, null)?.let { appearance.value = it } } }) {
                        Text(uiText("Снять"), color = MyMaxColors.danger)
                    }
                }
            }
            if (avatarFailed) Text(uiText("Не удалось открыть аватарку. Выбери GIF, MP4 или WebM до 10 МБ."), color = MyMaxColors.danger, fontSize = 13.sp)
        }
        AppearanceCard(uiText("Цвет ника")) {
            ChoiceRow(
                null,
                listOf(NicknameStyle.THEME to "По теме", NicknameStyle.SOLID to "Цвет", NicknameStyle.GRADIENT to "Градиент", NicknameStyle.RAINBOW to "Радуга"),
                current.nicknameStyle,
            ) { appearance.value = store.setNicknameStyle(ownerId, it) }
            // SOLID shows one hex field, GRADIENT shows both, and THEME or RAINBOW show none,
            // while the typed values stay remembered.
            if (current.nicknameStyle == NicknameStyle.SOLID || current.nicknameStyle == NicknameStyle.GRADIENT) {
                // Each keystroke is cut to 7 characters (e.g. "#AABBCCD" becomes "#AABBCC") and
                // then sent to the store. The Boolean is false for this first colour and true for
                // the second field below.
                OutlinedTextField(
                    value = firstHex,
                    onValueChange = { firstHex = it.take(7); appearance.value = store.setNicknameColor(ownerId, firstHex, false) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(uiText("Основной цвет")) },
                    supportingText = { Text(uiText("Формат: #AABBCC")) },
                )
            }
            if (current.nicknameStyle == NicknameStyle.GRADIENT) {
                OutlinedTextField(
                    value = secondHex,
                    onValueChange = { secondHex = it.take(7); appearance.value = store.setNicknameColor(ownerId, secondHex, true) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(uiText("Второй цвет")) },
                )
            }
        }
    }
}

@Composable
private fun AppearanceCard(title: String, content: @Composable () -> Unit) {
    // Uses the same shape, padding and spacing as the card in ProfileAppearanceTransfer, so the
    // two line up on the profile screen.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MyMaxColors.surface) {
        Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(title, color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // content runs inside this Column, so a ChoiceRow's title and pill row stack
            // vertically here.
            content()
        }
    }
}

/** A row of pills, one per value; labels are Russian texts passed through uiText here. */
@Composable
private fun <T> ChoiceRow(title: String?, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // The title and row go straight into the caller's Column without a wrapper. A null title adds
    // nothing, which is how the frame and nickname rows drop it.
    title?.let { Text(it, color = MyMaxColors.textSecondary, fontSize = 13.sp) }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // weight(1f) gives each pill an equal share: three options get a third of the width each,
        // and four get a quarter.
        options.forEach { (value, label) ->
            SettingsChoicePill(uiText(label), value == selected, { onSelect(value) }, Modifier.weight(1f))
        }
    }
}
