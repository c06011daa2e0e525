/*
 * One chat: the top bar (ChatTopBar), the messages in their styled bubbles with
 * MessageBubbleContent, and ChatInputBar. Opening the chat syncs the subscriptions and loads the
 * history; new messages are marked read when the client allows it. A tap on a message offers reply,
 * edit and reactions; a long press starts a selection that the top bar copies, forwards or deletes.
 * Photos, videos, files, voice messages, polls, post buttons, comments and reaction lists open from
 * the bubbles, and its double tick shows who read it; the attach menu and the recorder send files and
 * voice messages, the attach button held while they upload. The wallpaper, or
 * else the chosen backdrop, lies behind the messages.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import androidx.compose.ui.graphics.Color
import ru.obvato.nativeapp.ChatWallpaperBackground
import ru.obvato.nativeapp.PlatformAudioPlayer
import ru.obvato.nativeapp.PlatformVideoPlayer
import ru.obvato.nativeapp.shareText
import ru.obvato.nativeapp.protocol.MaxPostButton
import ru.obvato.nativeapp.protocol.MessageTimeComparator
import ru.obvato.nativeapp.openExternalUrl
import ru.obvato.nativeapp.rememberFilePicker
import ru.obvato.nativeapp.rememberVoiceRecorder
import ru.obvato.nativeapp.protocol.BadgeStoreState
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxClient
import ru.obvato.nativeapp.protocol.MaxMessage
import ru.obvato.nativeapp.protocol.MyMaxSettings

/**
 * Wires the shared client to one chat's UI. Client flows supply contacts, last-seen times and
 * uploading chats. State keyed by chat.id resets when another chat opens, while unkeyed state such
 * as open menus and viewers survives the switch. Every send, edit, delete, reaction and load goes
 * through the client.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatScreen(
    chat: MaxChat,
    messages: List<MaxMessage>,
    chats: List<MaxChat>,
    client: MaxClient,
    settings: MyMaxSettings,
    badgeState: BadgeStoreState,
    typingUserId: Long?,
    focusMessageId: Long?,
    audio: PlatformAudioPlayer,
    onDraftAppearance: suspend () -> String?,
    onBack: () -> Unit,
    onOpenChatInfo: () -> Unit,
) {
    val contacts by client.users.collectAsState()
    val lastSeen by client.lastSeen.collectAsState()
    val uploading by client.uploadingChats.collectAsState()
    val scope = rememberCoroutineScope()
    // remember(chat.id) gives each chat a fresh query, search visibility, selection, forward list,
    // reply, edit target and draft, so none of them carries over from the previous chat.
    val searchQuery = remember(chat.id) { mutableStateOf("") }
    val searchOpen = remember(chat.id) { mutableStateOf(false) }
    // Not keyed by chat, but the search effect below resets the failure flag whenever the trimmed
    // query changes.
    val searchPending = remember { mutableStateOf(false) }
    val searchFailed = remember { mutableStateOf(false) }
    val selected = remember(chat.id) { mutableStateOf(emptySet<Long>()) }
    val forwardIds = remember(chat.id) { mutableStateOf(emptyList<Long>()) }
    val channelMenuOpen = remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }
    val replyTarget = remember(chat.id) { mutableStateOf<MaxMessage?>(null) }
    val editTarget = remember(chat.id) { mutableStateOf<MaxMessage?>(null) }
    val draftText = remember(chat.id) { mutableStateOf("") }
    val attachMenuOpen = remember { mutableStateOf(false) }
    // Passed to the input bar, and read by the picker callback to choose the upload kind, which
    // then resets it.
    val pickAsPhoto = remember { mutableStateOf(false) }
    val preparingAppearance = remember { mutableStateOf(false) }
    val appearanceShareFailed = remember { mutableStateOf(false) }
    var menuMessage by remember { mutableStateOf<MaxMessage?>(null) }
    // Time of the last typing notice sent, in milliseconds; zero means none has been sent yet.
    var lastTyping by remember { mutableStateOf(0L) }
    var photoUrl by remember { mutableStateOf<String?>(null) }
    // An empty string means no video is open; VideoOpenAction fills it, and that shows the player
    // dialog.
    val videoUrl = remember { mutableStateOf("") }
    var commentsOf by remember { mutableStateOf<MaxMessage?>(null) }
    var discussion by remember { mutableStateOf<MaxPostButton?>(null) }
    var reactionUsers by remember { mutableStateOf<ReactionUsersDialog?>(null) }
    // Per message: set by its double tick, while the readers dialog shows.
    val readByShown = remember(chat.id) { mutableStateMapOf<Long, MutableState<Boolean>>() }
    var serverHits by remember { mutableStateOf<List<MaxMessage>>(emptyList()) }
    val playingUrl by audio.playingUrl.collectAsState()
    // Channels count as groups here: any type other than DIALOG.
    val isGroup = chat.type != "DIALOG"

    // Runs once for each chat id and runs again only when the chat changes.
    LaunchedEffect(chat.id) { client.openChat(null, chat.id) }
    // Launched on client.scope because the composition's own scope is cancelled on dispose.
    // Leaving the chat turns its subscription off.
    DisposableEffect(chat.id) { onDispose { client.scope.launch { client.requestChatSubscription(chat.id, false) } } }
    // Restarts whenever the newest message id changes, so a message arriving while the chat is
    // open is marked read as well.
    LaunchedEffect(chat.id, messages.lastOrNull()?.id) { client.markRead(chat.id) }
    // Files over MAX_UPLOAD_BYTES or ones that cannot be read set the client's action error. The
    // kind comes from pickAsPhoto and the MIME type: "video/mp4" picked as a photo goes up as
    // VIDEO, "image/png" as PHOTO, and anything picked as a file goes up as FILE.
    val filePicker = rememberFilePicker(MAX_UPLOAD_BYTES, { client._actionError.value = "Не удалось открыть файл" }) { file ->
        client.sendFile(chat.id, file, if (!pickAsPhoto.value) "FILE" else if (file.mimeType.startsWith("video/")) "VIDEO" else "PHOTO")
        pickAsPhoto.value = false
    }
    // Each file the recorder hands back is sent to this chat as AUDIO.
    val recorder = rememberVoiceRecorder { file -> client.sendFile(chat.id, file, "AUDIO") }

    val query = searchQuery.value.trim()
    // Unlike the chat list, there is no debounce here. Each change of the trimmed query cancels
    // the running request and starts a new one, after clearing the old hits and the failure flag.
    LaunchedEffect(query) {
        serverHits = emptyList()
        searchFailed.value = false
        if (query.isEmpty()) return@LaunchedEffect
        searchPending.value = true
        // Pending is set before the call and cleared when it finishes, so the top bar can show
        // progress. A failure leaves the hits empty and sets the flag.
        runCatching { client.searchChatMessages(chat.id, query) }.onSuccess { serverHits = it }.onFailure { searchFailed.value = true }
        searchPending.value = false
    }
    // Only the search branch is deduplicated and sorted, because the trailing calls bind to the
    // else expression. distinctBy keeps the local copy over the server's for the same id, and
    // MessageTimeComparator orders the merged list. Without a query, messages show in the order
    // they are given.
    val shown = if (query.isEmpty()) messages else (messages.filter { it.text.contains(query, ignoreCase = true) } + serverHits)
        .distinctBy { it.id }.sortedWith(MessageTimeComparator())
    val listState = rememberLazyListState()
    // Re-runs when the count or the focus changes. If the focus id is in shown, the list jumps
    // there; otherwise it jumps to the last item, and an empty list is left alone. While
    // focusMessageId stays set and present, a new message jumps back to it rather than to the
    // bottom.
    LaunchedEffect(shown.size, focusMessageId) {
        val focus = shown.indexOfFirst { it.id == focusMessageId }
        if (shown.isNotEmpty()) listState.scrollToItem(if (focus >= 0) focus else shown.lastIndex)
    }

    Column(Modifier.fillMaxSize().background(MyMaxColors.background).imePadding()) {
        ChatTopBar(
            shown, searchQuery, selected, LocalClipboardManager.current, forwardIds,
            { ids, forAll -> client.deleteMessages(chat.id, ids, forAll) }, onBack, onOpenChatInfo, searchOpen,
            { client.openChat(chat.id, chat.id) }, chat, channelMenuOpen, typingUserId, contacts, isGroup, chat.peerId?.let { lastSeen[it] }, badgeState, settings,
            searchPending, searchFailed,
        )()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val wallpaper = settings.wallpaperPath
            // A wallpaper takes precedence over the backdrop. The black layer dims it with
            // wallpaperDim as its alpha, so 0.3 lays black at 30% opacity over it.
            if (wallpaper != null) {
                ChatWallpaperBackground(wallpaper, settings.wallpaperIsVideo, Modifier.matchParentSize())
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = settings.wallpaperDim)))
            } else {
                ChatBackdropLayer(settings.interfaceAppearance.chatBackdrop, Modifier.matchParentSize())
            }
            LazyColumn(Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keys are message ids, so they must be unique within shown; in the search branch
                // distinctBy guarantees this.
                items(shown, key = { it.id }) { message ->
                    val outgoing = message.isOutgoing
                    val isSelected = message.id in selected.value
                    Row(
                        Modifier.fillMaxWidth().background(if (isSelected) MyMaxColors.accent.copy(alpha = 0.18f) else Color.Transparent)
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                        horizontalArrangement = if (outgoing) Arrangement.End else Arrangement.Start,
                    ) {
                        Box {
                            StyledBubble(
                                settings.interfaceAppearance.messageLook, outgoing, messageBubbleShape(settings.bubbleStyle, outgoing, settings.bubbleRadiusDp),
                                Modifier.widthIn(max = 320.dp).combinedClickable(
                                    onClick = { if (selected.value.isNotEmpty()) selected.value = selected.value.toggle(message.id) else menuMessage = message },
                                    onLongClick = { selected.value = selected.value.toggle(message.id) },
                                ),
                                if (message.isDeleted) settings.interfaceAppearance.deletedMessages else null,
                            ) {
                                // File taps fetch a URL from the client and open it externally,
                                // dropping failures. Video taps resolve a URL into videoUrl.
                                // Discussion buttons open DiscussionScreen and other buttons open
                                // their URL. A reaction count loads its users. The tick counts as
                                // read by others only when some reader is not the sender.
                                MessageBubbleContent(
                                    settings.chatDensity, if (isGroup && !outgoing) contacts[message.senderId]?.displayName else null, message,
                                    if (message.isDeleted) settings.interfaceAppearance.deletedMessages else null, { photoUrl = it }, !settings.reduceMotion,
                                    { fileId -> scope.launch { runCatching { client.fileUrl(chat.id, message.id, fileId) }.getOrNull()?.let(::openExternalUrl) } },
                                    playingUrl.ifEmpty { null }, audio::togglePlay,
                                    { video -> VideoOpenAction({ mid, vid, token, done -> scope.launch { runCatching { client.videoUrl(chat.id, mid, vid, token) }.getOrNull()?.let(done) } }, message.id, video, videoUrl)() },
                                    { _, answers -> client.votePoll(chat.id, message.id, answers) },
                                    settings.interfaceAppearance.messageLook, settings.messageFontScale, message.attachments.isNotEmpty(), settings.showEditHistory, isSelected,
                                    message.commentsCount, { commentsOf = message }, badgeState.forUser(message.senderId),
                                    message.replyPreview?.let { contacts[it.senderId]?.displayName },
                                    { button -> if (isDiscussionButton(button)) discussion = button else button.url?.let(::openExternalUrl) },
                                    { reaction, count -> showReactionUsers(client, chat.id, ReactionUsersDialog(message.id, reaction, count, emptyList(), true)) { reactionUsers = it } },
                                    message.readByUserIds.isNotEmpty(), message.readByUserIds.any { it != message.senderId },
                                    readByShown.getOrPut(message.id) { mutableStateOf(false) }, settings.showMessageTimestamps,
                                )()
                            }
                            // Anchored in this message's Box and expanded only when menuMessage is
                            // this message, so at most one message menu is open.
                            DropdownMenu(menuMessage?.id == message.id, { menuMessage = null }) {
                                // Reply and edit exclude each other: choosing one clears the
                                // other.
                                DropdownMenuItem({ Text(uiText("Ответ")) }, { replyTarget.value = message; editTarget.value = null; menuMessage = null })
                                // Only outgoing, undeleted messages with a positive id offer
                                // editing; choosing it loads the message text into the draft.
                                if (outgoing && !message.isDeleted && message.id > 0) DropdownMenuItem({ Text(uiText("Изменить сообщение...")) }, {
                                    editTarget.value = message; draftText.value = message.text; replyTarget.value = null; menuMessage = null
                                })
                                Row {
                                    // Each quick reaction toggles that emoji on this message and
                                    // closes the menu.
                                    QUICK_REACTIONS.forEach { emoji ->
                                        TextButton({ client.toggleReaction(chat.id, message.id, emoji); menuMessage = null }) { Text(emoji) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Box(Modifier.navigationBarsPadding()) {
            ChatInputBar(
                chat, recorder, replyTarget, editTarget, draftText,
                { val now = System.currentTimeMillis(); if (now - lastTyping > 3_000) { lastTyping = now; client.sendTyping(chat.id) } },
                chat.id in uploading, attachMenuOpen, filePicker, onDraftAppearance, preparingAppearance, scope, appearanceShareFailed, pickAsPhoto,
                { id, text -> client.editMessage(chat.id, id, text) }, { text, replyTo -> client.sendMessage(chat.id, text, replyTo) },
            )()
        }
    }
    // Opened from the top bar through channelMenuOpen; each item closes the menu before acting.
    DropdownMenu(channelMenuOpen.value, { channelMenuOpen.value = false }) {
        DropdownMenuItem({ Text(uiText("Информация")) }, { channelMenuOpen.value = false; onOpenChatInfo() })
        // Marks the chat read on demand, in addition to the automatic marking above.
        DropdownMenuItem({ Text(uiText("Отметить прочитанным")) }, { channelMenuOpen.value = false; client.markRead(chat.id) })
        DropdownMenuItem({ Text(uiText("Пожаловаться на канал")) }, { channelMenuOpen.value = false; reportOpen = true })
    }
    // The report only opens the system share sheet with the title and id; nothing goes through the
    // client.
    if (reportOpen) {
        AlertDialog(
            onDismissRequest = { reportOpen = false },
            title = { Text(uiText("Пожаловаться на канал")) },
            text = { Text(uiText("Откроется системное меню отправки с названием и ID канала. Выбери MAX или отправь жалобу в поддержку MyMAX.")) },
            confirmButton = { TextButton({ reportOpen = false; shareText("${chat.title} (ID ${chat.id})") }) { Text(uiText("Продолжить")) } },
            dismissButton = { TextButton({ reportOpen = false }) { Text(uiText("Отмена")) } },
        )
    }
    // Tapping the photo or dismissing the dialog closes the viewer.
    photoUrl?.let { url ->
        Dialog({ photoUrl = null }) { AsyncImage(url, null, Modifier.fillMaxWidth().clickable { photoUrl = null }) }
    }
    // Clearing videoUrl closes the player.
    if (videoUrl.value.isNotEmpty()) {
        Dialog({ videoUrl.value = "" }) { PlatformVideoPlayer(videoUrl.value, Modifier.fillMaxWidth().height(320.dp)) }
    }
    // Loads this post's comments through the client, using the before value that the dialog
    // supplies; closing clears commentsOf.
    commentsOf?.let { post -> ChannelCommentsDialog(contacts, { before -> client.loadChannelComments(chat.id, post.id, before) }) { commentsOf = null } }
    discussion?.let { button -> DiscussionScreen(button.title, { button.url ?: button.webApp }, { discussion = null }) }
    // Show runs only while a reaction users state is set, and closing clears it.
    reactionUsers?.Show(contacts) { reactionUsers = null }
    // Shows the readers of the first message in shown whose tick flag is set. Readers missing from
    // contacts appear by their ID.
    shown.firstOrNull { readByShown[it.id]?.value == true }?.let { message ->
        val close = { readByShown[message.id]?.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(uiText("Прочитали")) },
            text = { Column { message.readByUserIds.forEach { id -> Text(contacts[id]?.displayName ?: "ID $id") } } },
            confirmButton = { TextButton(close) { Text(uiText("Закрыть")) } },
        )
    }
    if (forwardIds.value.isNotEmpty()) {
        // Only writable chats are offered. Picking one forwards every id in the list to that chat
        // and clears both the list and the selection, while cancel clears only the list.
        AlertDialog(
            onDismissRequest = { forwardIds.value = emptyList() },
            title = { Text(uiText("Переслать в чат")) },
            text = {
                LazyColumn {
                    items(chats.filter { it.canWrite }, key = { it.id }) { target ->
                        TextButton({
                            client.forwardMessages(chat.id, forwardIds.value, listOf(target.id))
                            forwardIds.value = emptyList()
                            selected.value = emptySet()
                        }, Modifier.fillMaxWidth()) { Text(target.title, Modifier.fillMaxWidth()) }
                    }
                }
            },
            confirmButton = { TextButton({ forwardIds.value = emptyList() }) { Text(uiText("Отмена")) } },
        )
    }
}

/**
 * Adds or removes one id: {1, 2}.toggle(2) is {1}, and {1, 2}.toggle(3) is {1, 2, 3}.
 */
private fun Set<Long>.toggle(id: Long) = if (id in this) this - id else this + id

/** The dialog shows at once with the loading state, then with the users or the error. */
private fun showReactionUsers(client: MaxClient, chatId: Long, state: ReactionUsersDialog, show: (ReactionUsersDialog) -> Unit) {
    // Shows the passed state at once, still loading and with no users. The request runs on
    // client.scope, so it continues after this screen leaves composition. Its result then replaces
    // the state through show, with an empty error text when the exception has no message.
    show(state)
    client.scope.launch {
        runCatching { client.reactionUsers(chatId, state.messageId, state.reaction) }
            .onSuccess { show(state.copy(userIds = it, isLoading = false)) }
            .onFailure { show(state.copy(isLoading = false, error = it.message ?: "")) }
    }
}

/**
 * The quick reactions, in the order their buttons appear in the message menu.
 */
private val QUICK_REACTIONS = listOf("👍", "❤", "😂", "🔥", "😮", "😢")

/** The largest file the attach menu reads into memory. */
private const val MAX_UPLOAD_BYTES = 20 * 1024 * 1024
