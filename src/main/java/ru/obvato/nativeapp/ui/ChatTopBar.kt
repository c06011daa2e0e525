/*
 * Draws the top bar of a chat screen: a selection toolbar while any message is selected, otherwise
 * a header with back, avatar, title, status line, search toggle, refresh and an optional channel
 * menu, followed by a search field when search is open. State is shared through the MutableState
 * holders passed in, so clicks here write the selection, search query, forward targets and menu
 * flag that other composables read. Actions such as going back, opening chat info, refreshing and
 * deleting are passed outward through callbacks. Reading `.value` during composition makes the bar
 * recompose whenever those holders change.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.obvato.nativeapp.currentTimeMillis
import ru.obvato.nativeapp.formatTimeHHmm
import ru.obvato.nativeapp.protocol.BadgeStoreState
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxMessage
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.MyMaxSettings

/**
 * Bundles every input the bar needs, and its composable `invoke` lets an instance be called like a
 * composable lambda, with `obj()` rendering the whole bar.
 */
internal class ChatTopBar(
    private val messages: List<MaxMessage>,
    private val searchQuery: MutableState<String>,
    private val selectedMessageIds: MutableState<Set<Long>>,
    private val clipboard: ClipboardManager,
    private val forwardMultiTargets: MutableState<List<Long>>,
    private val onDeleteMessages: (List<Long>, Boolean) -> Unit,
    private val onBack: () -> Unit,
    private val onOpenChatInfo: () -> Unit,
    private val searchOpen: MutableState<Boolean>,
    private val onRefresh: () -> Unit,
    private val chat: MaxChat,
    private val channelMenuOpen: MutableState<Boolean>,
    private val typingUserId: Long?,
    private val contacts: Map<Long, MaxUser>,
    private val isGroup: Boolean,
    private val peerLastSeenMs: Long?,
    private val badgeState: BadgeStoreState,
    private val settings: MyMaxSettings,
    private val searchPending: MutableState<Boolean>,
    private val searchFailed: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Background comes before statusBarsPadding, so the colour fills the area under the status
        // bar while the content starts below it.
        Column(modifier = Modifier.background(sectionHeaderBackground()).glassPanel().statusBarsPadding().fillMaxWidth()) {
        // Selection toolbar replaces the regular header while messages are selected.
        if (selectedMessageIds.value.isNotEmpty()) {
            // Filtering the message list rather than walking the set keeps the on-screen message
            // order and drops selected ids no longer loaded. For example, messages [5, 7, 9] with
            // selection {9, 5} give [5, 9].
            val selectedInOrder = messages.filter { m -> m.id in selectedMessageIds.value }
            val selectedIdsInOrder = selectedInOrder.map { it.id }
            Row(
                modifier = Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Emptying the set switches the bar back to the regular header on the next
                // recomposition.
                IconButton(onClick = { selectedMessageIds.value = emptySet() }) { Text("✕", color = MyMaxColors.textPrimary) }
                // The count comes from the raw set, so it can be larger than selectedInOrder if
                // some selected ids are not in messages.
                Text(uiText("Выбрано: ${selectedMessageIds.value.size}"), modifier = Modifier.weight(1f), color = MyMaxColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Blank texts are skipped and the rest are joined with a blank line between them,
                // so "a", " ", "b" becomes "a\n\nb". The clipboard is left untouched when nothing
                // remains, and the selection is cleared either way.
                IconButton(onClick = {
                    val copied = selectedInOrder.mapNotNull { it.text.ifBlank { null } }.joinToString("\n\n")
                    if (copied.isNotBlank()) clipboard.setText(AnnotatedString(copied))
                    selectedMessageIds.value = emptySet()
                }) { Text(uiText("Коп"), color = MyMaxColors.textPrimary, fontSize = 12.sp) }
                // Only publishes the ordered ids as forward targets. Unlike copy and delete, it
                // leaves the selection in place.
                IconButton(onClick = {
                    forwardMultiTargets.value = selectedIdsInOrder
                }) { Text(uiText("▣"), color = MyMaxColors.textPrimary) }
                // The callback gets the ids in message order with the flag set to true, and the
                // selection is cleared afterwards.
                IconButton(onClick = {
                    onDeleteMessages(selectedIdsInOrder, true)
                    selectedMessageIds.value = emptySet()
                }) { Text(uiText("🗑"), color = MyMaxColors.textPrimary) }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(onClick = onBack) { Text("←", color = MyMaxColors.textPrimary) }
                // Weight makes this block take all space left between the buttons, and the whole
                // block opens chat info. Clipping before clickable keeps the ripple inside the
                // rounded shape.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onOpenChatInfo)
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    UserAvatar(title = chat.title, id = chat.id, avatarUrl = chat.avatarUrl, size = 38.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(chat.title, modifier = Modifier.weight(1f), color = MyMaxColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            // Badges are looked up by the chat's peerId, not by the chat id.
                            BadgeMarks(badgeState.forUser(chat.peerId))
                        }
                        // Null when nobody is typing. In groups the typist's display name is used
                        // if the contact is known. Otherwise, including in any non-group chat, a
                        // generic label is shown.
                        val typingLabel = typingUserId?.let { uid ->
                            val name = if (isGroup) contacts[uid]?.displayName else null
                            if (name != null) "$name ${uiText("печатает...")}" else uiText("Кто-то печатает...")
                        }
                        // A peer seen within the last minute counts as online.
                        val lastSeenText = if (!isGroup && peerLastSeenMs != null && peerLastSeenMs > 0L) {
                            // The range is symmetric, so a timestamp up to a minute in the future
                            // also reads as online. With now = 100000, seen 70000 gives diff 30000
                            // and shows online, while seen 30000 gives diff 70000 and shows the
                            // time.
                            val diffMs = currentTimeMillis() - peerLastSeenMs
                            if (diffMs in -60_000L..60_000L) {
                                uiText("в сети")
                            } else {
                                uiText("был(а) в ${formatTimeHHmm(peerLastSeenMs)}")
                            }
                        } else {
                            null
                        }
                        // Priority is typing label, then last-seen text, then the chat type label,
                        // where any type other than DIALOG or CHANNEL counts as a group. The ghost
                        // suffix is added only in the non-typing branch, giving, for example,
                        // "Канал / Призрак".
                        val status = typingLabel ?: buildString {
                            append(lastSeenText ?: when (chat.type) {
                                "DIALOG" -> uiText("Личный чат")
                                "CHANNEL" -> uiText("Канал")
                                else -> uiText("Группа")
                            })
                            if (settings.ghostMode) {
                                append(" / ")
                                append(uiText("Призрак"))
                            }
                        }
                        // The same uiText call is repeated, so this equality holds exactly when
                        // the online branch above was taken. Typing also gets the accent colour.
                        val isOnline = typingLabel != null || lastSeenText == uiText("в сети")
                        Text(
                            status,
                            color = if (isOnline) MyMaxColors.accentBright else MyMaxColors.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                    }
                }
                // The toggle reads the new value, so closing search also clears the query, while
                // opening keeps it empty.
                IconButton(onClick = {
                    searchOpen.value = !searchOpen.value
                    if (!searchOpen.value) searchQuery.value = ""
                }) { Text(if (searchOpen.value) "✕" else "🔎", color = MyMaxColors.textPrimary) }
                IconButton(onClick = onRefresh) { Text("↻", color = MyMaxColors.textPrimary) }
                // The menu button appears only for chats whose type is exactly "CHANNEL".
                if (chat.type == "CHANNEL") {
                    IconButton(onClick = { channelMenuOpen.value = true }) { Text("⋮", color = MyMaxColors.textPrimary) }
                }
            }
        }
        // The field is shown below whichever top row is active, including the selection toolbar.
        if (searchOpen.value) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = MyMaxColors.textPrimary,
                    unfocusedTextColor = MyMaxColors.textPrimary,
                    focusedContainerColor = MyMaxColors.background,
                    unfocusedContainerColor = MyMaxColors.background,
                    focusedBorderColor = MyMaxColors.accentBright,
                    unfocusedBorderColor = MyMaxColors.divider
                ),
                placeholder = { Text(uiText("Поиск по сообщениям..."), color = MyMaxColors.textSecondary, fontSize = 14.sp) }
            )
            // When both flags are set, the pending message wins. The failure note appears only
            // once pending is false.
            if (searchPending.value || searchFailed.value) {
                Text(
                    uiText(if (searchPending.value) "Поиск в истории MAX…" else "Поиск MAX недоступен. Показаны совпадения из загруженной истории."),
                    color = MyMaxColors.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                )
            }
        }
        }
    }
}
