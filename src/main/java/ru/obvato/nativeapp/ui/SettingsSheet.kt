/*
 * Builds the settings bottom sheet as a stateless view. Every value it shows comes from the user,
 * settings and archive count passed in, and every change leaves only through the caller's
 * callbacks. So a switch position, theme highlight or dim level changes on screen only after the
 * caller recomposes the sheet with updated settings. Content runs top to bottom in one scrollable
 * column: account header, three feature switches built by SettingsSwitchRow, the deleted-archive
 * card, theme presets, wallpaper controls and the logout button.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.obvato.nativeapp.PickedFile
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.MyMaxSettings
import ru.obvato.nativeapp.protocol.ThemePreset
import ru.obvato.nativeapp.rememberFilePicker

/**
 * ModalBottomSheet is an experimental Material 3 API, hence the opt-in. onDismiss is only reported
 * through the sheet's dismiss request, so removing the sheet is up to the caller, which must stop
 * composing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    currentUser: MaxUser?,
    settings: MyMaxSettings,
    deletedArchiveCount: Int,
    onToggleGhostMode: (Boolean) -> Unit,
    onToggleAntiDelete: (Boolean) -> Unit,
    onToggleEditHistory: (Boolean) -> Unit,
    onSelectTheme: (ThemePreset) -> Unit,
    onPickWallpaper: (PickedFile) -> Unit,
    onClearWallpaper: () -> Unit,
    onWallpaperDimChange: (Float) -> Unit,
    onOpenDeletedArchive: () -> Unit,
    onLogout: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker returned here is later invoked with a MIME filter string. Each chosen file
    // arrives as a PickedFile and is forwarded unchanged to onPickWallpaper.
    val pickWallpaper = rememberFilePicker { pick -> onPickWallpaper(pick) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MyMaxColors.surface,
        contentColor = MyMaxColors.textPrimary,
    ) {
        // verticalScroll comes before navigationBarsPadding and padding, so the insets and margins
        // sit inside the scrolled content. That lets the last rows scroll clear of the navigation
        // bar instead of being clipped under it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 10.dp),
        ) {
            Text(uiText("Настройки MyMAX"), color = MyMaxColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // The whole account header, including its top spacer, is skipped when no user is
            // known, so no empty gap is left above the divider.
            if (currentUser != null) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(currentUser.displayName, currentUser.id, currentUser.avatarUrl, size = 44.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(currentUser.displayName, color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(uiText("ID: ${currentUser.id}"), color = MyMaxColors.textSecondary, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = MyMaxColors.divider)
            Spacer(Modifier.height(12.dp))
            // Each switch shows the stored flag and reports the requested new value. If the caller
            // ignores the callback, the switch snaps back to settings.ghostMode on the next
            // recomposition.
            SettingsSwitchRow(
                title = uiText("Режим невидимки"),
                subtitle = uiText("Не передавать интерактивный статус активности"),
                checked = settings.ghostMode,
                onCheckedChange = onToggleGhostMode,
            )
            Spacer(Modifier.height(10.dp))
            SettingsSwitchRow(
                title = uiText("Антиудаление"),
                subtitle = uiText("Сохранять сообщения, удалённые собеседником"),
                checked = settings.antiDelete,
                onCheckedChange = onToggleAntiDelete,
            )
            Spacer(Modifier.height(10.dp))
            SettingsSwitchRow(
                title = uiText("История изменений"),
                subtitle = uiText("Показывать исходный текст под изменённым сообщением"),
                checked = settings.showEditHistory,
                onCheckedChange = onToggleEditHistory,
            )
            Spacer(Modifier.height(12.dp))
            // The whole card is the click target for onOpenDeletedArchive. The "Открыть" text at
            // its end is only a label, not a separate button.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenDeletedArchive),
                shape = RoundedCornerShape(12.dp),
                color = MyMaxColors.surfaceAlt,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Архив удалённых", color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        // Zero gets a fixed "nothing saved" line; any other value is printed as
                        // is, for example 7 gives the count text ending in 7.
                        Text(
                            text = if (deletedArchiveCount == 0) {
                                "Сохранённых сообщений нет"
                            } else {
                                "Сохранено сообщений: $deletedArchiveCount"
                            },
                            color = MyMaxColors.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    Text("Открыть", color = MyMaxColors.accentBright, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(color = MyMaxColors.divider)
            Spacer(Modifier.height(12.dp))
            Text(uiText("Тема оформления"), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            // Presets share the row equally. With N entries and 8 dp gaps, each tile gets (row
            // width − 8 dp × (N − 1)) / N, so adding presets narrows every tile.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tiles follow the declaration order of ThemePreset.entries, and each preset's
                // palette is looked up only to colour its preview circle.
                for (preset in ThemePreset.entries) {
                    val pal = paletteForPreset(preset)
                    // settings.themePreset holds a single value, so exactly one tile is
                    // highlighted at a time.
                    val selected = settings.themePreset == preset
                    // clip precedes background so the fill follows the rounded corners. The border
                    // uses the same 12 dp shape. clickable precedes padding, so taps on the tile's
                    // padding still select the preset.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) MyMaxColors.accent.copy(alpha = 0.22f) else MyMaxColors.surfaceAlt)
                            .border(
                                width = if (selected) 1.5.dp else 0.5.dp,
                                color = if (selected) MyMaxColors.accentBright else MyMaxColors.divider,
                                shape = RoundedCornerShape(12.dp),
                            )
                            .clickable { onSelectTheme(preset) }
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // превью-кружок в цвете пузыря пресета
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(pal.outgoingBubble)
                                .border(2.dp, pal.accentBright, CircleShape),
                        )
                        Spacer(Modifier.height(6.dp))
                        // maxLines = 1 keeps labels from wrapping in the narrow equal-width tiles,
                        // so tile heights stay aligned.
                        Text(
                            text = uiText(preset.label),
                            color = MyMaxColors.textPrimary,
                            fontSize = 11.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(color = MyMaxColors.divider)
            Spacer(Modifier.height(12.dp))
            Text(uiText("Обои чата (фото или видео)"), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // The branch order matters: a null path always reads as not set, and wallpaperIsVideo
            // is consulted only once a path exists.
            Text(
                when {
                    settings.wallpaperPath == null -> uiText("Не установлены")
                    settings.wallpaperIsVideo -> uiText("Установлены видео-обои (авто-заполнение)")
                    else -> uiText("Установлены фото-обои")
                },
                color = MyMaxColors.textSecondary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The filter string asks the picker for both images and videos. The photo or video
                // choice is then reflected back through settings.wallpaperIsVideo.
                Button(
                    onClick = { pickWallpaper("image/*,video/*") },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MyMaxColors.accent),
                ) {
                    Text(uiText("Выбрать фото/видео"), color = onAccent(MyMaxColors.accent))
                }
                // The clear button appears only while a wallpaper path is stored, so
                // onClearWallpaper is never offered with nothing to clear.
                if (settings.wallpaperPath != null) {
                    OutlinedButton(onClick = onClearWallpaper, shape = RoundedCornerShape(12.dp)) {
                        Text(uiText("Убрать"), color = MyMaxColors.textPrimary)
                    }
                }
            }
            // The dim controls are hidden without a wallpaper, but settings.wallpaperDim itself is
            // left as it was.
            if (settings.wallpaperPath != null) {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(uiText("Затемнение обоев"), color = MyMaxColors.textSecondary, fontSize = 12.sp)
                    // The fraction is shown as a whole percent, for example 0.35 × 100 = 35 gives
                    // "35%". Because the slider tops out at 0.8, the label never exceeds 80% when
                    // set from here.
                    Text(uiText("${(settings.wallpaperDim * 100f).roundToInt()}%"), color = MyMaxColors.textPrimary, fontSize = 12.sp)
                }
                // onValueChange fires repeatedly while dragging, once per new value. The thumb
                // moves only as the caller writes each value back into settings.wallpaperDim. The
                // 0f..0.8f range keeps the darkest setting at 0.8 rather than a fully blacked-out
                // wallpaper.
                Slider(
                    value = settings.wallpaperDim,
                    onValueChange = onWallpaperDimChange,
                    valueRange = 0f..0.8f,
                    colors = SliderDefaults.colors(
                        thumbColor = MyMaxColors.accentBright,
                        activeTrackColor = MyMaxColors.accent,
                    ),
                )
            }
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = MyMaxColors.divider)
            Spacer(Modifier.height(10.dp))
            Text(uiText("MyMAX · 1.0v beta"), color = MyMaxColors.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            // Logout calls onLogout directly, with no confirmation step inside this sheet.
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MyMaxColors.danger.copy(alpha = 0.2f)),
            ) {
                Text(uiText("Выйти из аккаунта"), color = MyMaxColors.danger)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Lays out one labelled switch row: title and subtitle on the left, Switch on the right. The
 * checked state and callback are passed straight through, so the row holds no state of its own.
 */
@Composable
internal fun SettingsSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text whatever width the Switch leaves, so long subtitles wrap
        // instead of pushing the switch off screen. The end padding keeps 12 dp between the text
        // and the switch.
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = MyMaxColors.textSecondary, fontSize = 12.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = MyMaxColors.accent,
            ),
        )
    }
}
