/*
 * The chat list: a header with the private chats and the search toggle, the search field, the
 * folder filter, and the chats in the order the client keeps (pinned, then newest) drawn with the
 * list options of the interface appearance. While a query is typed, the chats whose title matches
 * and the messages that the server search and the loaded history find are listed instead; a
 * message hit opens its chat at that message; a locked chat's hits show without their text. A long press opens the chat's menu: pin, mute,
 * privacy and leave.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.Icons
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.delay
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxMessage
import ru.obvato.nativeapp.protocol.MyMaxSettings

/**
 * Keeps the list controls in saveable state. The menu target, the chat awaiting leave confirmation
 * and the server hits live in plain remembered state. The chats, locked ids and loaded histories
 * are read fresh on every recomposition, and every action leaves through the callbacks.
 */
@Composable
fun ChatListScreen(
    chats: List<MaxChat>,
    lockedChatIds: Set<Long>,
    loadedMessages: Map<Long, List<MaxMessage>>,
    settings: MyMaxSettings,
    onSearch: suspend (String) -> List<MaxMessage>,
    onOpenChat: (Long) -> Unit,
    onOpenSearchResult: (Long, Long) -> Unit,
    onTogglePin: (MaxChat) -> Unit,
    onToggleMute: (MaxChat) -> Unit,
    onPrivacy: (MaxChat) -> Unit,
    onLeave: suspend (MaxChat) -> Unit,
    onCreateChat: () -> Unit,
    onManagePrivacy: () -> Unit,
) {
    val appearance = settings.interfaceAppearance
    // Search visibility, query and folder filter are restored through ChatListControls.Saver when
    // the state is recreated, unlike the remembered values below.
    val controls = rememberSaveable(saver = ChatListControls.Saver) { ChatListControls() }
    // Held as a MutableState so ShowChatMenuAction can set it from a long press; any non-null
    // value opens the menu dialog at the end of this function.
    val menuChat = remember { mutableStateOf<MaxChat?>(null) }
    // Set only by the menu's leave button; while it is non-null the LeaveChatDialog shows.
    var leaving by remember { mutableStateOf<MaxChat?>(null) }
    var serverHits by remember { mutableStateOf<List<MaxMessage>>(emptyList()) }
    val query = controls.searchQuery.trim()
    // Keyed on the trimmed query, so "  cat " and "cat" do not restart the search. Each new value
    // cancels the running block, and the old hits are cleared first so results for an earlier
    // query never stay on screen.
    LaunchedEffect(query) {
        serverHits = emptyList()
        if (query.isEmpty()) return@LaunchedEffect
        // Debounce: typing "ca" and then "cat" within 300 ms cancels the first run during this
        // delay, so only "cat" reaches onSearch.
        delay(300)
        // A failed search gives no hits rather than an error.
        serverHits = runCatching { onSearch(query) }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize().background(MyMaxColors.background)) {
        Row(Modifier.fillMaxWidth().background(sectionHeaderBackground()).statusBarsPadding().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(uiText("Чаты"), color = MyMaxColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            if (settings.ghostMode) GhostMark(Modifier.padding(start = 8.dp))
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                IconButton(onManagePrivacy) { Icon(Icons.Filled.Lock, uiText("Приватность"), tint = MyMaxColors.textPrimary) }
                IconButton(onCreateChat) { CreateGroupIcon(settings) }
                // Closing search also empties the query, so the hidden field no longer filters the
                // chats or lists hits.
                IconButton({ controls.searchOpen = !controls.searchOpen; if (!controls.searchOpen) controls.searchQuery = "" }) { SearchToggleIcon(controls.searchOpen) }
            }
        }
        AnimatedVisibility(controls.searchOpen) { SearchFieldContent(controls.searchQuery, controls) }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per folder filter; the chosen one decides which chats pass
            // controls.filter.matches below.
            ChatFolderFilter.entries.forEach { filter ->
                FilterChip(controls.filter == filter, { controls.filter = filter }, label = { Text(uiText(filter.label)) })
            }
        }
        // Keeps the order of chats. A query narrows further to titles that contain it, ignoring
        // case.
        val shown = chats.filter { controls.filter.matches(it) && (query.isEmpty() || it.title.contains(query, ignoreCase = true)) }
        // Scans every loaded history, not only chats in the selected folder, for text containing
        // the query, ignoring case.
        val localHits = if (query.isEmpty()) emptyList() else loadedMessages.values.flatten().filter { it.text.contains(query, ignoreCase = true) }
        // Server hits come first, and distinctBy keeps the first copy of each chat and message id
        // pair, so a message found both ways appears once. Hits in chats absent from the list are
        // dropped, which also lets chats.first below always find the chat.
        val messageHits = (serverHits + localHits).distinctBy { it.chatId to it.id }.filter { hit -> chats.any { it.id == hit.chatId } }
        LazyColumn(Modifier.weight(1f)) {
            // With no query the empty state says the list is empty; with one, it says that nothing
            // was found.
            if (shown.isEmpty() && messageHits.isEmpty()) item { Text(uiText(if (query.isEmpty()) "Список чатов пуст" else "Ничего не найдено"), Modifier.padding(16.dp), color = MyMaxColors.textSecondary) }
            items(shown, key = { it.id }) { chat ->
                ChatListRow(
                    chat, false, appearance.chatListLayout, appearance.showListAvatars, appearance.listTextSize, appearance.showChatPreview,
                    appearance.showChatDate, appearance.chatAvatarSize, appearance.unreadMarker, appearance.twoLineChatPreview,
                    OpenChatAction(onOpenChat, chat), ShowChatMenuAction(chat, menuChat),
                )
                if (appearance.showChatDividers) HorizontalDivider(color = MyMaxColors.divider)
            }
            if (messageHits.isNotEmpty()) {
                item { SearchHitsHeader(messageHits) }
                // The "hit-" prefix keeps these keys apart from the chat id keys above, even when
                // a chat also appears as a hit.
                items(messageHits, key = { "hit-${it.chatId}-${it.id}" }) { hit ->
                    val chat = chats.first { it.id == hit.chatId }
                    // The hit is drawn as a chat row. It becomes the last message, so its text is
                    // the preview and its time is the date, and the unread count is zeroed. For a
                    // locked chat the preview flag is false, and with no unread count the row's
                    // second line is left out, so only the title and date show.
                    ChatListRow(
                        chat.copy(lastMessage = hit, lastEventTimeMs = hit.timeMs, unreadCount = 0), false, appearance.chatListLayout, appearance.showListAvatars,
                        appearance.listTextSize, hit.chatId !in lockedChatIds, true, appearance.chatAvatarSize, appearance.unreadMarker, false, OpenSearchHitAction(onOpenSearchResult, chat, hit),
                    )
                }
            }
        }
    }
    // Each button closes the menu before running its action.
    menuChat.value?.let { chat ->
        val close = { menuChat.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(chat.title) },
            text = {
                Column {
                    TextButton({ close(); onTogglePin(chat) }) { Text(uiText(if (chat.isPinned) "Открепить чат" else "Закрепить чат сверху")) }
                    TextButton({ close(); onToggleMute(chat) }) { Text(uiText(if (chat.isMuted) "Включить уведомления" else "Отключить уведомления")) }
                    TextButton({ close(); onPrivacy(chat) }) { Text(uiText("Приватность")) }
                    // Dialogs get no leave action; every other type does, labelled for a channel
                    // or a group by type.
                    if (chat.type != "DIALOG") TextButton({ close(); leaving = chat }) { Text(uiText(if (chat.type == "CHANNEL") "Покинуть канал" else "Покинуть группу"), color = MyMaxColors.danger) }
                }
            },
            confirmButton = { TextButton(close) { Text(uiText("Закрыть")) } },
        )
    }
    // Dismissing clears leaving at once; confirming clears it only after the suspending onLeave
    // returns.
    leaving?.let { chat -> LeaveChatDialog(chat, { leaving = null }) { onLeave(chat); leaving = null } }
}
