/*
 * Builds the chat-information screen: a header, a details block, a tab strip, and a list for the
 * chosen tab (photos, videos, files, links, voice messages or members), plus fullscreen photo and
 * video overlays. ChatInfoScreen derives every tab list from the loaded messages and contacts
 * inside remember blocks, hands those lists to row composables, and reports user actions back
 * through callbacks instead of changing any data itself. The active tab, the member search text
 * and the two fullscreen URLs are local state, and the overlays are drawn after the list in the
 * same Box so they cover it. The smaller internal composables and the two formatters below hold
 * shared pieces for building rows, notices and labels.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ru.obvato.nativeapp.PlatformVideoPlayer
import ru.obvato.nativeapp.openExternalUrl
import ru.obvato.nativeapp.protocol.MaxAttachment
import ru.obvato.nativeapp.protocol.MaxBadge
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxMessage
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.ProfileAppearance

/**
 * Renders the whole screen for one chat; nothing here fetches data, so member loading, older
 * history, video URL resolution, file opening and audio playback all go through the caller's
 * callbacks, and the lists are rebuilt whenever the caller passes a new messages list or contacts
 * map.
 */
@Composable
fun ChatInfoScreen(
    chat: MaxChat,
    messages: List<MaxMessage>,
    contacts: Map<Long, MaxUser>,
    peerAppearance: ProfileAppearance,
    peerUsername: String?,
    peerBadges: List<MaxBadge>,
    reduceMotion: Boolean,
    isLoadingOlder: Boolean,
    onLoadOlder: () -> Unit,
    playingAudioUrl: String?,
    onToggleAudio: (String) -> Unit,
    onOpenMessage: (Long) -> Unit,
    onLoadMembers: (Long) -> Unit,
    onBack: () -> Unit,
    onToggleMute: () -> Unit,
    onTogglePin: () -> Unit,
    onMarkRead: () -> Unit,
    onRequestLeave: () -> Unit,
    onEditProfile: () -> Unit,
    onOpenFile: (messageId: Long, fileId: Long) -> Unit,
    onResolveVideo: (messageId: Long, videoId: Long, token: String, callback: (String) -> Unit) -> Unit,
    onOpenMemberProfile: (Long) -> Unit
) {
    // Keyed on chat.id so switching to another chat resets the tab; a chat whose type is "DIALOG"
    // opens on PHOTOS and every other type opens on MEMBERS.
    var activeTab by remember(chat.id) {
        mutableStateOf(if (chat.type == "DIALOG") ChatInfoTab.PHOTOS else ChatInfoTab.MEMBERS)
    }

    // A non-null value opens the matching fullscreen overlay, and setting it back to null closes
    // it; the two are independent, so both overlays could be open, with the video one drawn on
    // top.
    var fullscreenPhotoUrl by remember { mutableStateOf<String?>(null) }
    var fullscreenVideoUrl by remember { mutableStateOf<String?>(null) }

    // Kept as a MutableState object rather than a delegated var so chatInfoMemberSearch can write
    // to it directly; keying on chat.id clears the search when the chat changes.
    val memberQuery = remember(chat.id) { mutableStateOf("") }
    // Runs again whenever the chat or the tab changes, so members are requested each time the
    // MEMBERS tab becomes active, including on first display for non-dialog chats.
    LaunchedEffect(chat.id, activeTab) {
        if (activeTab == ChatInfoTab.MEMBERS) {
            onLoadMembers(chat.id)
        }
    }

    // Extract media from messages
    val photos = remember(messages) {
        // asReversed gives a reversed view of messages, so items from the end of the list come
        // first; each attachment is paired with its message id, and a message holding two photos
        // yields two entries.
        messages.asReversed().flatMap { msg ->
            msg.attachments.filterIsInstance<MaxAttachment.Photo>().map { msg.id to it }
        }
    }
    val videos = remember(messages) {
        messages.asReversed().flatMap { msg ->
            msg.attachments.filterIsInstance<MaxAttachment.VideoAttach>().map { msg.id to it }
        }
    }
    val files = remember(messages) {
        messages.asReversed().flatMap { msg ->
            msg.attachments.filterIsInstance<MaxAttachment.FileAttach>().map { msg.id to it }
        }
    }
    // Unlike photos, videos and files, links are taken only from messages that are neither deleted
    // nor pending, and messageUrls extracts them from the message text.
    val links = remember(messages) {
        messages.asReversed()
            .filterNot { it.isDeleted || it.isPending }
            .flatMap { msg -> messageUrls(msg.text).map { msg.id to it } }
    }
    // Voice entries use the same deleted and pending filter as links, so audio from an unsent or
    // removed message is not listed.
    val voice = remember(messages) {
        messages.asReversed()
            .filterNot { it.isDeleted || it.isPending }
            .flatMap { msg ->
                msg.attachments.filterIsInstance<MaxAttachment.AudioAttach>().map { msg.id to it }
            }
    }

    // buildSet drops duplicates and keeps first-insertion order, so listed participants come
    // first, then the peer, then other senders; ids of zero or below are skipped. Example:
    // participantIds [5, 0], peerId 5 and one message from sender 7 give members 5 then 7.
    val members = remember(messages, contacts, chat.peerId, chat.participantIds) {
        val participantIds = buildSet {
            chat.participantIds.filter { it > 0 }.forEach { add(it) }
            chat.peerId?.takeIf { it > 0 }?.let { add(it) }
            messages.filter { it.senderId > 0 }.forEach { add(it.senderId) }
        }
        // A user missing from contacts still appears, under a placeholder name built from the id
        // (user 42 shows as "ID 42"), so the list never drops an id it knows about.
        participantIds.map { userId ->
            contacts[userId] ?: MaxUser(userId, "ID $userId", "", null, null)
        }
    }
    // The query is trimmed before matching, and a blank query shows everyone. Example: " 42 "
    // becomes "42" and matches user id 1423, any phone containing 42, or a name containing 42,
    // with case ignored for name and phone.
    val visibleMembers = remember(members, memberQuery.value) {
        val query = memberQuery.value.trim()
        if (query.isBlank()) {
            members
        } else {
            members.filter { user ->
                user.displayName.contains(query, ignoreCase = true) ||
                    (user.phone ?: "").contains(query, ignoreCase = true) ||
                    user.id.toString().contains(query)
            }
        }
    }

    // reduceMotion selects no transition; otherwise the content fades in over 190 ms while sliding
    // in over 220 ms from an offset of 1/22 of its height.
    val enter = if (reduceMotion) {
        EnterTransition.None
    } else {
        fadeIn(animationSpec = tween(190), initialAlpha = 0f) + slideInVertically(
            animationSpec = tween(220),
            initialOffsetY = { it / 22 }
        )
    }

    // The state starts hidden and targets visible, so the enter transition plays on first showing.
    AnimatedVisibility(
        visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
        modifier = Modifier.fillMaxSize(),
        enter = enter
    ) {
        Box(Modifier.fillMaxSize().background(MyMaxColors.background)) {
            Column(Modifier.fillMaxSize().navigationBarsPadding()) {
                Surface(Modifier.fillMaxWidth(), color = MyMaxColors.surface) {
                    chatInfoHeader(onBack)
                }

                // Item order is fixed: details, tabs, the active tab's content, then the optional
                // history loader; the stable keys on most items let Compose keep their state when
                // the tab content changes around them.
                LazyColumn(Modifier.fillMaxSize()) {
                    item(key = "header") {
                        ChatInfoDetails(
                            chat = chat,
                            contacts = contacts,
                            peerBadges = peerBadges,
                            peerAppearance = peerAppearance,
                            reduceMotion = reduceMotion,
                            onOpenMemberProfile = onOpenMemberProfile,
                            peerUsername = peerUsername,
                            onEditProfile = onEditProfile,
                            onRequestLeave = onRequestLeave,
                            onToggleMute = onToggleMute,
                            onTogglePin = onTogglePin,
                            onMarkRead = onMarkRead
                        )
                    }

                    item(key = "tabs") {
                        chatInfoTabs(
                            chat = chat,
                            photos = photos,
                            videos = videos,
                            files = files,
                            voice = voice,
                            links = links,
                            members = members,
                            reduceMotion = reduceMotion,
                            activeTab = activeTab,
                            onTabSelected = { activeTab = it }
                        )
                    }

                    // Tab content
                    when (activeTab) {
                        // Photos are shown as a grid of rows of three: 7 photos give rows of 3, 3
                        // and 1, keyed photo_row_0 to photo_row_2, and each row receives the full
                        // row list plus its index.
                        ChatInfoTab.PHOTOS -> {
                            if (photos.isEmpty()) {
                                item(key = "empty_photos") { EmptyGalleryNotice("Пока нет фото") }
                            } else {
                                val rows = photos.chunked(3)
                                items(
                                    count = rows.size,
                                    key = { idx -> "photo_row_$idx" }
                                ) { rowIndex ->
                                    chatInfoPhotoRow(rowIndex, rows, onPreviewPhoto = { fullscreenPhotoUrl = it })
                                }
                            }
                        }

                        ChatInfoTab.VIDEOS -> {
                            if (videos.isEmpty()) {
                                item(key = "empty_videos") { EmptyGalleryNotice("Пока нет видео") }
                            } else {
                                // Keys join the message id with the video id, so the same video id
                                // in two messages still gets two distinct keys.
                                items(
                                    count = videos.size,
                                    key = { videos[it].let { (id, v) -> "vid_${id}_${v.videoId}" } }
                                ) { index ->
                                    chatInfoVideoRow(index, videos, onResolveVideo) { fullscreenVideoUrl = it }
                                }
                            }
                        }

                        // Tapping a file reports both the message id and the file id through
                        // onOpenFile; nothing is downloaded here.
                        ChatInfoTab.FILES -> {
                            if (files.isEmpty()) {
                                item(key = "empty_files") { EmptyGalleryNotice("Пока нет файлов") }
                            } else {
                                items(
                                    count = files.size,
                                    key = { files[it].let { (id, f) -> "file_${id}_${f.fileId}" } }
                                ) { index ->
                                    chatInfoFileRow(index, files, onOpenFile)
                                }
                            }
                        }

                        // When links is empty, the notice item is added and the following items
                        // call adds nothing, because its count is zero.
                        ChatInfoTab.LINKS -> {
                            if (links.isEmpty()) {
                                item { EmptyGalleryNotice("Нет ссылок") }
                            }
                            items(links.size, key = { links[it].let { (id, url) -> "link_${id}_$url" } }) { index ->
                                chatInfoLinkRow(index, links, onOpenMessage)
                            }
                        }

                        ChatInfoTab.VOICE -> {
                            if (voice.isEmpty()) {
                                item { EmptyGalleryNotice("Нет голосовых сообщений") }
                            }
                            // Voice rows have no key, so they are tracked by position;
                            // playingAudioUrl is passed down so a row can tell whether its own
                            // audio is the one playing.
                            items(voice.size) { index ->
                                chatInfoVoiceRow(index, voice, playingAudioUrl, onOpenMessage, onToggleAudio)
                            }
                        }

                        // An empty members list shows chatInfoEmptyMembers, which receives
                        // onLoadMembers and the chat.
                        ChatInfoTab.MEMBERS -> {
                            if (members.isEmpty()) {
                                item(key = "empty_members") {
                                    chatInfoEmptyMembers(onLoadMembers, chat)
                                }
                            } else {
                                // The search field stays in the list even when nothing matches, so
                                // the user can still edit or clear the query.
                                item(key = "member_search") {
                                    chatInfoMemberSearch(memberQuery)
                                }
                                if (visibleMembers.isEmpty()) {
                                    item(key = "no_member_matches") {
                                        EmptyGalleryNotice("Ничего не найдено")
                                    }
                                }
                                // Member ids come from a set, so each member_<id> key is unique
                                // within the list.
                                items(visibleMembers.size, key = { "member_${visibleMembers[it].id}" }) { index ->
                                    chatInfoMemberRow(index, visibleMembers, chat, onOpenMemberProfile)
                                }
                            }
                        }
                    }

                    // Load older history for the link and voice tabs
                    if ((activeTab == ChatInfoTab.VOICE || activeTab == ChatInfoTab.LINKS) && messages.isNotEmpty()) {
                        // Added only when at least one message is loaded, since the voice and link
                        // lists are built only from loaded messages.
                        item(key = "more_history") {
                            chatInfoMoreHistory(isLoadingOlder, onLoadOlder)
                        }
                    }
                }
            }

            // Fullscreen photo viewer
            val photoUrl = fullscreenPhotoUrl
            // Reading the state into a local val lets the non-null check smart-cast it for the
            // whole overlay.
            if (photoUrl != null) {
                // Keyed on photoUrl so each newly opened photo starts at scale 1 with no offset.
                var scale by remember(photoUrl) { mutableStateOf(1f) }
                var offset by remember(photoUrl) { mutableStateOf(Offset.Zero) }
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.95f))
                        // Pinch to zoom and drag to pan; double tap resets the view
                        .pointerInput(photoUrl) {
                            // Each gesture event multiplies the scale by the zoom factor and adds
                            // the pan to the offset, so two pinches of 1.5 leave the scale at
                            // 2.25.
                            detectTransformGestures { _, pan, zoom, _ ->
                                scale *= zoom
                                offset += pan
                            }
                        }
                        .pointerInput(photoUrl) {
                            // Taps are handled in a second pointerInput block because
                            // detectTransformGestures keeps its block busy waiting for gestures,
                            // so a tap detector in the same block would never start.
                            detectTapGestures(onDoubleTap = {
                                scale = 1f
                                offset = Offset.Zero
                            })
                        }
                        .statusBarsPadding()
                        .navigationBarsPadding()
                ) {
                    AsyncImage(
                        model = photoUrl,
                        contentDescription = uiText("Фото"),
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // The transform is applied in graphicsLayer, so zooming and
                                // panning only change how the image is drawn and never remeasure
                                // the layout.
                                scaleX = scale
                                scaleY = scale
                                translationX = offset.x
                                translationY = offset.y
                            }
                            .padding(8.dp),
                        contentScale = ContentScale.Fit
                    )
                    Row(
                        Modifier.align(Alignment.TopEnd).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Hands the raw photo URL to openExternalUrl; the overlay stays open.
                        IconButton(
                            onClick = { openExternalUrl(photoUrl) },
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.6f))
                        ) {
                            Icon(AppIcons.OpenInNew, uiText("Открыть в браузере"), tint = Color.White)
                        }
                        // Clearing the URL removes the whole overlay, and the zoom state keyed on
                        // that URL is dropped with it.
                        IconButton(
                            onClick = { fullscreenPhotoUrl = null },
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.6f))
                        ) {
                            Icon(AppIcons.Close, uiText("Закрыть"), tint = Color.White)
                        }
                    }
                }
            }

            // Fullscreen video viewer
            val videoUrl = fullscreenVideoUrl
            // Opens only after a row has resolved a playable URL through onResolveVideo and
            // written it to fullscreenVideoUrl.
            if (videoUrl != null) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .statusBarsPadding()
                        .navigationBarsPadding()
                ) {
                    PlatformVideoPlayer(videoUrl, Modifier.fillMaxSize())
                    // Aligned to the top end and drawn after the player, so the close button sits
                    // above the video.
                    IconButton(
                        onClick = { fullscreenVideoUrl = null },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(12.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.6f))
                    ) {
                        Icon(AppIcons.Close, uiText("Закрыть"), tint = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Draws a rounded, clickable tile with an icon over a one-line label; highlighted switches the
 * background to a translucent accent and both icon and label to the bright accent colour.
 */
@Composable
internal fun InfoActionButton(
    icon: ImageVector,
    label: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The clip is applied before clickable so the touch ripple follows the rounded 12 dp corners
    // instead of a rectangle.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (highlighted) MyMaxColors.accent.copy(alpha = 0.22f) else MyMaxColors.surfaceAlt
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(20.dp),
                tint = if (highlighted) MyMaxColors.accentBright else MyMaxColors.textPrimary
            )
            Spacer(Modifier.height(4.dp))
            Text(
                label,
                color = if (highlighted) MyMaxColors.accentBright else MyMaxColors.textSecondary,
                fontSize = 11.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Draws one history row: an action icon, a title cut to two lines with an ellipsis, and a button
 * that goes to the message, followed by a divider.
 */
@Composable
internal fun ChatHistoryItem(
    icon: ImageVector,
    title: String,
    actionLabel: String,
    onClick: (() -> Unit)?,
    onOpenMessage: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onClick disables the icon button, leaving the icon as a plain marker, while the
        // go-to-message button stays active.
        IconButton(onClick = { onClick?.invoke() }, enabled = onClick != null) {
            Icon(icon, contentDescription = actionLabel)
        }
        Text(title, Modifier.weight(1f), color = MyMaxColors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        TextButton(onClick = onOpenMessage) { Text(uiText("Перейти")) }
    }
    // The 60 dp start inset makes the divider begin roughly under the title rather than under the
    // icon.
    HorizontalDivider(Modifier.padding(start = 60.dp), color = MyMaxColors.divider)
}

/**
 * Shows a centred line of secondary-coloured text with 36 dp of vertical padding, used wherever a
 * tab or search has nothing to list.
 */
@Composable
internal fun EmptyGalleryNotice(text: String) {
    Box(
        Modifier.fillMaxWidth().padding(vertical = 36.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = MyMaxColors.textSecondary, fontSize = 14.sp)
    }
}

/**
 * Converts milliseconds to minutes and zero-padded seconds, dropping leftover milliseconds; 65,400
 * ms gives "1:05", and any negative input gives "0:00". Minutes are not wrapped into hours, so
 * 3,600,000 ms gives "60:00".
 */
internal fun formatGalleryDuration(durationMs: Long): String {
    val totalSec = (durationMs / 1000L).coerceAtLeast(0)
    val min = totalSec / 60L
    val sec = totalSec % 60L
    return "$min:${if (sec < 10) "0$sec" else "$sec"}"
}

/**
 * Picks megabytes, kilobytes or bytes by size and truncates instead of rounding. Example:
 * 1,572,864 bytes gives mb10 = 15 and so "1.5 МБ"; 2,047 bytes gives "1 КБ"; 1,023 bytes gives
 * "1023 Б".
 */
internal fun formatGalleryFileSize(bytes: Long): String {
    return when {
        bytes >= 1024L * 1024L -> {
            // Multiplying by ten before dividing keeps one decimal digit using only whole-number
            // arithmetic, which the next line splits into its whole and tenths parts.
            val mb10 = (bytes * 10L) / (1024L * 1024L)
            "${mb10 / 10}.${mb10 % 10} МБ"
        }
        bytes >= 1024L -> "${bytes / 1024L} КБ"
        else -> "$bytes Б"
    }
}
