/*
 * The pieces ChatInfoScreen builds its list from: the top bar, the tab strip, one row per photo
 * triple, video, file, link or voice message, the member search, member rows, the notice for a
 * chat whose members have not arrived, and the loader for older history. Each piece gets the whole
 * list and its index, as the screen's items() calls pass them, and reports taps through the
 * screen's callbacks.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ru.obvato.nativeapp.archivedMediaExists
import ru.obvato.nativeapp.openExternalUrl
import ru.obvato.nativeapp.protocol.MaxAttachment
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxUser

/**
 * Top bar of the screen: back and the title. The status-bar inset is applied here, so the
 * surface colour behind the bar also fills the area under the status bar.
 */
@Composable
internal fun chatInfoHeader(onBack: () -> Unit) {
    Row(
        Modifier.statusBarsPadding().fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = uiText("Назад"), tint = MyMaxColors.textPrimary)
        }
        Text(uiText("Информация"), color = MyMaxColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Scrollable strip of tabs, each labelled with the size of its list, e.g. "Фото (12)". A one-to-one
 * dialog has no members tab. With reduceMotion the colours switch at once instead of fading.
 */
@Composable
internal fun LazyItemScope.chatInfoTabs(
    chat: MaxChat,
    photos: List<Pair<Long, MaxAttachment.Photo>>,
    videos: List<Pair<Long, MaxAttachment.VideoAttach>>,
    files: List<Pair<Long, MaxAttachment.FileAttach>>,
    voice: List<Pair<Long, MaxAttachment.AudioAttach>>,
    links: List<Pair<Long, String>>,
    members: List<MaxUser>,
    reduceMotion: Boolean,
    activeTab: ChatInfoTab,
    onTabSelected: (ChatInfoTab) -> Unit
) {
    val tabs = ChatInfoTab.entries.filter { it != ChatInfoTab.MEMBERS || chat.type != "DIALOG" }
    Column(Modifier.fillMaxWidth().background(MyMaxColors.surface)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            tabs.forEach { tab ->
                val count = when (tab) {
                    ChatInfoTab.PHOTOS -> photos.size
                    ChatInfoTab.VIDEOS -> videos.size
                    ChatInfoTab.FILES -> files.size
                    ChatInfoTab.VOICE -> voice.size
                    ChatInfoTab.LINKS -> links.size
                    ChatInfoTab.MEMBERS -> members.size
                }
                val selected = tab == activeTab
                val background by animateColorAsState(
                    if (selected) MyMaxColors.accent else MyMaxColors.surfaceAlt,
                    animationSpec = if (reduceMotion) snap() else tween(180),
                    label = "chatInfoTab"
                )
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { onTabSelected(tab) },
                    shape = RoundedCornerShape(16.dp),
                    color = background
                ) {
                    Text(
                        uiText("${tab.label} ($count)"),
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                        color = if (selected) onAccent(MyMaxColors.accent) else MyMaxColors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
        }
        HorizontalDivider(color = MyMaxColors.divider)
    }
}

/**
 * One row of the photo grid: up to three square tiles, with empty space keeping a short last row
 * aligned to the grid. A tile opens the photo through onPreviewPhoto; the archived local copy is
 * used when it still exists, as in the message bubble.
 */
@Composable
internal fun LazyItemScope.chatInfoPhotoRow(
    rowIndex: Int,
    rows: List<List<Pair<Long, MaxAttachment.Photo>>>,
    onPreviewPhoto: (String) -> Unit
) {
    val row = rows[rowIndex]
    Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 1.dp)) {
        row.forEach { (_, photo) ->
            val url = photo.localUrl?.takeIf { archivedMediaExists(it) } ?: photo.url
            AsyncImage(
                model = url,
                contentDescription = uiText("Фото"),
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .padding(1.dp)
                    .background(MyMaxColors.surfaceAlt)
                    .clickable { onPreviewPhoto(url) },
                contentScale = ContentScale.Crop
            )
        }
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

/**
 * A video row: thumbnail with a play mark, title and duration. A tap asks onResolveVideo for a
 * playable URL and hands it to onPlay, which opens the fullscreen player.
 */
@Composable
internal fun LazyItemScope.chatInfoVideoRow(
    index: Int,
    videos: List<Pair<Long, MaxAttachment.VideoAttach>>,
    onResolveVideo: (messageId: Long, videoId: Long, token: String, callback: (String) -> Unit) -> Unit,
    onPlay: (String) -> Unit
) {
    val (msgId, video) = videos[index]
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onResolveVideo(msgId, video.videoId, video.token.orEmpty(), onPlay) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(width = 88.dp, height = 56.dp).clip(RoundedCornerShape(8.dp)).background(MyMaxColors.surfaceAlt),
            contentAlignment = Alignment.Center
        ) {
            val thumbnail = video.localThumbnailUrl?.takeIf { archivedMediaExists(it) } ?: video.thumbnailUrl
            if (!thumbnail.isNullOrBlank()) {
                AsyncImage(model = thumbnail, contentDescription = uiText("Видео"), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Box(Modifier.size(28.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayArrow, contentDescription = uiText("Смотреть видео"), modifier = Modifier.size(18.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(uiText("Видеозапись #${video.videoId}"), color = MyMaxColors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (video.durationMs > 0L) {
                Text(formatGalleryDuration(video.durationMs), color = MyMaxColors.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A file row: icon, name and size; a tap passes the message id and file id on through FileOpenAction.
 */
@Composable
internal fun LazyItemScope.chatInfoFileRow(
    index: Int,
    files: List<Pair<Long, MaxAttachment.FileAttach>>,
    onOpenFile: (messageId: Long, fileId: Long) -> Unit
) {
    val (msgId, file) = files[index]
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = FileOpenAction(onOpenFile, msgId, file))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Description, contentDescription = uiText("Файл"), modifier = Modifier.size(28.dp), tint = MyMaxColors.accentBright)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(file.name, color = MyMaxColors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (file.sizeBytes > 0L) {
                Text(formatGalleryFileSize(file.sizeBytes), color = MyMaxColors.textSecondary, fontSize = 12.sp)
            }
        }
    }
    HorizontalDivider(Modifier.padding(start = 52.dp), color = MyMaxColors.divider)
}

/**
 * A link row: the icon opens the link outside the app, and the button goes to its message.
 */
@Composable
internal fun LazyItemScope.chatInfoLinkRow(
    index: Int,
    links: List<Pair<Long, String>>,
    onOpenMessage: (Long) -> Unit
) {
    val (msgId, url) = links[index]
    ChatHistoryItem(
        icon = Icons.Filled.Link,
        title = url,
        actionLabel = uiText("Открыть ссылку"),
        onClick = { openExternalUrl(url) },
        onOpenMessage = { onOpenMessage(msgId) }
    )
}

/**
 * A voice-message row: the icon plays or pauses the audio, and the button goes to its message. An
 * entry with no URL gets a disabled icon.
 */
@Composable
internal fun LazyItemScope.chatInfoVoiceRow(
    index: Int,
    voice: List<Pair<Long, MaxAttachment.AudioAttach>>,
    playingAudioUrl: String?,
    onOpenMessage: (Long) -> Unit,
    onToggleAudio: (String) -> Unit
) {
    val (msgId, audio) = voice[index]
    val url = audio.url?.takeIf { it.isNotBlank() }
    val isPlaying = url != null && url == playingAudioUrl
    ChatHistoryItem(
        icon = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        title = uiText("Голосовое · ${formatGalleryDuration(audio.durationMs)}"),
        actionLabel = uiText(if (isPlaying) "Пауза" else "Воспроизвести"),
        onClick = url?.let { { onToggleAudio(it) } },
        onOpenMessage = { onOpenMessage(msgId) }
    )
}

/**
 * Shown while the member list is empty: MAX has not sent the members yet, and the button asks for
 * them again.
 */
@Composable
internal fun LazyItemScope.chatInfoEmptyMembers(onLoadMembers: (Long) -> Unit, chat: MaxChat) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 28.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(uiText("MAX пока не передал список участников"), color = MyMaxColors.textSecondary, fontSize = 14.sp)
        TextButton(onClick = { onLoadMembers(chat.id) }) { Text(uiText("Обновить")) }
    }
}

/**
 * The search field writes straight into the screen's memberQuery holder.
 */
@Composable
internal fun LazyItemScope.chatInfoMemberSearch(memberQuery: MutableState<String>) {
    OutlinedTextField(
        value = memberQuery.value,
        onValueChange = { memberQuery.value = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        placeholder = { Text(uiText("Поиск участников"), color = MyMaxColors.textSecondary) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MyMaxColors.textPrimary,
            unfocusedTextColor = MyMaxColors.textPrimary,
            focusedContainerColor = MyMaxColors.background,
            unfocusedContainerColor = MyMaxColors.background,
            focusedBorderColor = MyMaxColors.accentBright,
            unfocusedBorderColor = MyMaxColors.divider
        )
    )
}

/**
 * A member row: avatar, name, and the owner or admin mark from the chat; a tap opens the profile.
 */
@Composable
internal fun LazyItemScope.chatInfoMemberRow(
    index: Int,
    members: List<MaxUser>,
    chat: MaxChat,
    onOpenMemberProfile: (Long) -> Unit
) {
    val user = members[index]
    val role = when (user.id) {
        chat.ownerId -> uiText("Владелец")
        in chat.adminIds -> uiText("Администратор")
        else -> null
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onOpenMemberProfile(user.id) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(user.displayName, user.id, user.avatarUrl, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(user.displayName, color = MyMaxColors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (role != null) {
                Text(role, color = MyMaxColors.accentBright, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Loader under the link and voice lists: a spinner while older history loads, otherwise a button
 * that asks for more.
 */
@Composable
internal fun LazyItemScope.chatInfoMoreHistory(isLoadingOlder: Boolean, onLoadOlder: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        if (isLoadingOlder) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MyMaxColors.accentBright, strokeWidth = 2.dp)
        } else {
            TextButton(onClick = onLoadOlder) { Text(uiText("Загрузить ещё историю")) }
        }
    }
}
