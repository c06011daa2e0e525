/*
 * Renders one archived deleted message as a Compose column: a header row, the sender line, then
 * every attachment in list order, and finally the summary and body text. Each photo or video picks
 * its source on every recomposition. It checks the local path with archivedMediaExists and falls
 * back to the remote url. The only state it touches is the caller's playing holder, which it
 * writes but never reads.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ru.obvato.nativeapp.archivedMediaExists
import ru.obvato.nativeapp.formatChatDate
import ru.obvato.nativeapp.protocol.ArchivedDeletedMessage
import ru.obvato.nativeapp.protocol.MaxAttachment

/**
 * Карточка удалённого сообщения из архива: название чата и дата удаления,
 * имя автора, медиа (локальный файл, если он есть на диске, иначе удалённый url),
 * сводка вложений и текст.
 *
 * [playing] получает путь к локальному видео, выбранному для воспроизведения.
 */
@Composable
fun ArchivedMessageItem(item: ArchivedDeletedMessage, playing: MutableState<String?>) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1f gives the title only the width the date leaves free, so a long title is
            // cut to one line with an ellipsis and the date stays visible.
            Text(
                text = item.chatTitle,
                color = MyMaxColors.accentBright,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = formatChatDate(item.deletedAtMs),
                color = MyMaxColors.textSecondary,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(2.dp))
        Text(item.senderName, color = MyMaxColors.textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))

        // Only photos and videos draw media here; every other attachment type draws nothing.
        for (attachment in item.attachments) {
            when (attachment) {
                // Приоритет — локальный файл, если он есть на диске; иначе удалённый url.
                is MaxAttachment.Photo -> {
                    // If localUrl is set but archivedMediaExists rejects it, url is used; a null
                    // localUrl also gives url.
                    val model = attachment.localUrl?.takeIf { archivedMediaExists(it) } ?: attachment.url
                    AsyncImage(model = model, contentDescription = uiText("Фото"), contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp))
                }
                is MaxAttachment.VideoAttach -> {
                    // The thumbnail falls back the same way. When both thumbnail values are null,
                    // no image is drawn, yet the play button below can still appear.
                    val thumb = attachment.localThumbnailUrl?.takeIf { archivedMediaExists(it) } ?: attachment.thumbnailUrl
                    thumb?.let { AsyncImage(model = it, contentDescription = uiText("Видео"), contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().heightIn(max = 210.dp)) }
                    // Воспроизведение — только через локальный файл.
                    val local = attachment.localUrl?.takeIf { archivedMediaExists(it) }
                    if (local != null) {
                        // Keying on local keeps the same click lambda across recompositions until
                        // the path changes. A tap only stores the path in the caller's state and
                        // leaves playback to whoever reads it.
                        val onPlay = remember(local) { { playing.value = local } }
                        TextButton(onClick = onPlay) { Text("▶") }
                    }
                }
                else -> {}
            }
        }
        // The summary shows only when it is non-null and not blank.
        item.attachSummary?.takeIf { it.isNotBlank() }?.let { Text(it, color = MyMaxColors.accentBright, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        // Blank text, as in a message with only media, adds no empty Text.
        if (item.text.isNotBlank()) Text(item.text, color = MyMaxColors.textPrimary, fontSize = 14.sp, lineHeight = 19.sp)
    }
}
