/*
 * Settings UI for how the chat list looks and for picking a built-in chat background.
 * InterfaceLayoutControls holds no state of its own. It reads every option from the
 * InterfaceAppearance it is given and reports each change by calling onChange with a copy that
 * differs in one field, so the caller must store that value and recompose with it for any control
 * to move. A sample chat passed through ChatListRow sits above the controls and follows the
 * current settings. Enum-backed options go through LayoutChoices, which lays any value and label
 * list out as equal-width pills, three to a row. ChatBackdropPicker uses the same three-per-row
 * grid for background tiles with radio-style selection.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.AvatarShape
import ru.obvato.nativeapp.protocol.ChatAvatarSize
import ru.obvato.nativeapp.protocol.ChatBackdrop
import ru.obvato.nativeapp.protocol.ChatListLayout
import ru.obvato.nativeapp.protocol.InterfaceAppearance
import ru.obvato.nativeapp.protocol.ListTextSize
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxMessage
import ru.obvato.nativeapp.protocol.UnreadMarker

/**
 * Dependent controls are hidden rather than disabled, and hiding never touches their values:
 * turning previews off and on again shows the earlier two-line setting unchanged.
 */
@Composable
fun InterfaceLayoutControls(
    appearance: InterfaceAppearance,
    onChange: (InterfaceAppearance) -> Unit,
) {
    // The sample is rebuilt on every recomposition with unread = 0, time = 0 and an incoming last
    // message, so it is always a read chat whose last message was received.
    val example = MaxChat(
        id = 1,
        type = "DIALOG",
        title = uiText("Избранное"),
        avatarUrl = null,
        description = null,
        lastMessage = MaxMessage(
            id = 2,
            cid = 2,
            chatId = 1,
            senderId = 1,
            timeMs = 0,
            text = uiText("Давай обсудим обновление и выберем оформление для чата."),
            attachSummary = null,
            isOutgoing = false,
        ),
        peerId = null,
        lastEventTimeMs = 0,
        unreadCount = 0,
        participantsCount = 2,
    )
    // Each pair holds an enum value and its label, in declaration order, which is also the order
    // the pills appear in.
    val layoutChoices = ChatListLayout.entries.map { it to it.label }
    val textSizeChoices = ListTextSize.entries.map { it to it.label }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MyMaxColors.surface,
        border = BorderStroke(1.dp, MyMaxColors.divider),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(uiText("Список чатов"), color = MyMaxColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MyMaxColors.background,
            ) {
                // Every display option passed to the row comes from appearance, so a change made
                // below shows here on the next recomposition. onClick does nothing and isActive is
                // false, so the sample can't be opened or highlighted.
                ChatListRow(
                    chat = example,
                    isActive = false,
                    layout = appearance.chatListLayout,
                    showAvatar = appearance.showListAvatars,
                    textSize = appearance.listTextSize,
                    showPreview = appearance.showChatPreview,
                    showDate = appearance.showChatDate,
                    avatarSize = appearance.chatAvatarSize,
                    unreadMarker = appearance.unreadMarker,
                    twoLinePreview = appearance.twoLineChatPreview,
                    onClick = {},
                )
            }
            // Each choice callback replaces only the one field it controls via copy, and all other
            // settings pass through as they are.
            LayoutChoices(
                title = "Вид списка",
                choices = layoutChoices,
                selected = appearance.chatListLayout,
                onSelect = { onChange(appearance.copy(chatListLayout = it)) },
            )
            LayoutChoices(
                title = "Текст в списке",
                choices = textSizeChoices,
                selected = appearance.listTextSize,
                onSelect = { onChange(appearance.copy(listTextSize = it)) },
            )
            SettingsSwitchRow(
                title = uiText("Аватарки в списке"),
                subtitle = uiText("Освободить место для текста можно, скрыв фото"),
                checked = appearance.showListAvatars,
                onCheckedChange = { onChange(appearance.copy(showListAvatars = it)) },
            )
            LayoutChoices(
                title = "Форма аватарок",
                choices = AvatarShape.entries.map { it to it.label },
                selected = appearance.avatarShape,
                onSelect = { onChange(appearance.copy(avatarShape = it)) },
            )
            // Размер имеет смысл, только пока аватарки показываются.
            if (appearance.showListAvatars) {
                LayoutChoices(
                    title = "Размер аватарок",
                    choices = ChatAvatarSize.entries.map { it to it.label },
                    selected = appearance.chatAvatarSize,
                    onSelect = { onChange(appearance.copy(chatAvatarSize = it)) },
                )
            }
            LayoutChoices(
                title = "Отметка непрочитанного",
                choices = UnreadMarker.entries.map { it to it.label },
                selected = appearance.unreadMarker,
                onSelect = { onChange(appearance.copy(unreadMarker = it)) },
            )
            HorizontalDivider(color = MyMaxColors.divider)
            SettingsSwitchRow(
                title = uiText("Превью сообщений"),
                subtitle = uiText("Показывать последнее сообщение в списке чатов"),
                checked = appearance.showChatPreview,
                onCheckedChange = { onChange(appearance.copy(showChatPreview = it)) },
            )
            // The two-line switch exists only while previews are on, and twoLineChatPreview keeps
            // its stored value while the switch is hidden.
            if (appearance.showChatPreview) {
                SettingsSwitchRow(
                    title = uiText("Две строки превью"),
                    subtitle = uiText("Показывать больше текста последнего сообщения"),
                    checked = appearance.twoLineChatPreview,
                    onCheckedChange = { onChange(appearance.copy(twoLineChatPreview = it)) },
                )
            }
            // Разделители настраиваются только для вида без карточек.
            if (appearance.chatListLayout != ChatListLayout.CARDS) {
                // Under CARDS, showChatDividers is left as it was, so the same value comes back
                // into view when another layout is picked.
                SettingsSwitchRow(
                    title = uiText("Разделители чатов"),
                    subtitle = uiText("Показывать линии между строками списка"),
                    checked = appearance.showChatDividers,
                    onCheckedChange = { onChange(appearance.copy(showChatDividers = it)) },
                )
            }
            SettingsSwitchRow(
                title = uiText("Время в списке чатов"),
                subtitle = uiText("Показывать дату или время последнего сообщения"),
                checked = appearance.showChatDate,
                onCheckedChange = { onChange(appearance.copy(showChatDate = it)) },
            )
            // showNavigationBadge is not among the fields carried into defaultLayout below, so the
            // reset button also restores it.
            SettingsSwitchRow(
                title = uiText("Счётчик на вкладке «Чаты»"),
                subtitle = uiText("Число чатов с непрочитанными сообщениями"),
                checked = appearance.showNavigationBadge,
                onCheckedChange = { onChange(appearance.copy(showNavigationBadge = it)) },
            )
            // Сбрасываются только настройки списка: фон, сообщения, навигация и
            // анимации страниц остаются как есть. Кнопка видна, лишь когда есть что сбрасывать.
            val defaultLayout = InterfaceAppearance(
                chatBackdrop = appearance.chatBackdrop,
                deletedMessages = appearance.deletedMessages,
                messageLook = appearance.messageLook,
                pageEffect = appearance.pageEffect,
                navigation = appearance.navigation,
                pageSpeed = appearance.pageSpeed,
            )
            // InterfaceAppearance has copy, so it is a data class and this is a structural
            // comparison. The button appears once any field outside the six carried ones differs
            // from its constructor default, and it disappears after a reset because the new
            // appearance then equals defaultLayout.
            if (appearance != defaultLayout) {
                // One onChange call keeps the six carried fields and restores every other field at
                // once.
                TextButton(onClick = { onChange(defaultLayout) }) {
                    Text(uiText("Вернуть стандартный вид"))
                }
            }
        }
    }
}

/**
 * Stateless in the same way: the highlighted tile is the ChatBackdrop equal to backdrop, and
 * tapping a tile reports it through onChange even when it is already selected.
 */
@Composable
fun ChatBackdropPicker(
    backdrop: ChatBackdrop,
    hasWallpaper: Boolean,
    onChange: (ChatBackdrop) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MyMaxColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(uiText("Встроенный фон"), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Плитки по три в ряд, выбор одного варианта как у радиокнопок.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.selectableGroup()) {
                // For example, 7 entries give rows of 3, 3 and 1. weight(1f) splits each row only
                // among its own tiles, so a shorter last row gets wider tiles.
                ChatBackdrop.entries.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { option ->
                            val selected = option == backdrop
                            // The selected tile gets a 2dp accent border instead of 1dp divider
                            // colour. selectable with Role.RadioButton inside selectableGroup lets
                            // accessibility services read the grid as one radio group.
                            Surface(
                                modifier = Modifier.weight(1f).selectable(selected = selected, role = Role.RadioButton, onClick = { onChange(option) }),
                                shape = RoundedCornerShape(14.dp),
                                color = MyMaxColors.background,
                                border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MyMaxColors.accentBright else MyMaxColors.divider),
                            ) {
                                Column(modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 7.dp, bottom = 7.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // aspectRatio 0.62 makes the swatch taller than it is wide: a
                                    // swatch 100dp across is about 161dp high. The clip rounds the
                                    // corners of the rectangle filled with the option's brush.
                                    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(0.62f).clip(RoundedCornerShape(9.dp))) {
                                        drawRect(option.backdropBrush())
                                    }
                                    Text(option.label, color = MyMaxColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                                    // The 14dp circle is always laid out and is only transparent
                                    // when unselected, so every tile keeps the same height and
                                    // selecting one doesn't shift the row.
                                    Box(
                                        modifier = Modifier.align(Alignment.CenterHorizontally).size(14.dp).clip(CircleShape)
                                            .background(if (selected) MyMaxColors.accentBright else Color.Transparent),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        if (selected) Icon(Icons.Filled.Check, uiText("Выбрано"), tint = Color.White, modifier = Modifier.size(10.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The note is text only. The tiles above stay selectable and still call onChange while
            // a wallpaper is present.
            if (hasWallpaper) {
                Text(
                    uiText("Сейчас в чате используются твои обои. Встроенный фон появится после их удаления."),
                    color = MyMaxColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Generic over the value type, so any list of values with labels works. The pill whose value
 * equals selected under == is highlighted, and if nothing matches, no pill is.
 */
@Composable
fun <T> LayoutChoices(
    title: String,
    choices: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Both title and each label go through uiText here, so callers pass plain strings.
        Text(uiText(title), color = MyMaxColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The same three-per-row grid: 4 choices give rows of 3 and 1, and the lone pill in the
        // last row takes the full width because weight(1f) divides a row only among its own items.
        choices.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (value, label) ->
                    SettingsChoicePill(
                        label = uiText(label),
                        selected = selected == value,
                        onClick = { onSelect(value) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
