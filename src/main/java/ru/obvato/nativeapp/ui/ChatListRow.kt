/*
 * One row of the chat list for a MaxChat: avatar, title, date of the last event, a preview of the
 * last message and an unread marker; a long press goes to onLongClick. Every display option comes
 * from the caller, so the same row serves the chat list and the sample in InterfaceLayoutControls.
 * The avatar shape follows MyMaxTheme.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.formatChatDate
import ru.obvato.nativeapp.protocol.ChatAvatarSize
import ru.obvato.nativeapp.protocol.ChatListLayout
import ru.obvato.nativeapp.protocol.ListTextSize
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.UnreadMarker

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatListRow(
    chat: MaxChat,
    isActive: Boolean,
    layout: ChatListLayout,
    showAvatar: Boolean,
    textSize: ListTextSize,
    showPreview: Boolean,
    showDate: Boolean,
    avatarSize: ChatAvatarSize,
    unreadMarker: UnreadMarker,
    twoLinePreview: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
) {
    val compact = layout == ChatListLayout.COMPACT
    val cards = layout == ChatListLayout.CARDS
    // The text size offset moves every font in the row by the same amount.
    val offset = textSize.offset
    // A message without text shows its attachment summary instead.
    val preview = chat.lastMessage?.let { it.text.ifBlank { it.attachSummary.orEmpty() } }.orEmpty()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (cards) 8.dp else 0.dp, vertical = if (cards) 4.dp else 0.dp)
            .clip(RoundedCornerShape(if (cards) 16.dp else 0.dp))
            .background(
                when {
                    isActive -> MyMaxColors.accent.copy(alpha = 0.18f)
                    cards -> MyMaxColors.surface
                    else -> Color.Transparent
                },
            )
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = if (compact) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 48dp, or 40dp in the compact layout, moved by the size offset: 48 − 6 = 42 for SMALL.
        if (showAvatar) UserAvatar(chat.title, chat.id, chat.avatarUrl, size = ((if (compact) 40 else 48) + avatarSize.sizeOffset).dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    chat.title,
                    modifier = Modifier.weight(1f),
                    color = MyMaxColors.textPrimary,
                    fontSize = (15 + offset).sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (showDate) Text(formatChatDate(chat.lastEventTimeMs), color = MyMaxColors.textSecondary, fontSize = (12 + offset).sp)
            }
            // The second line is left out when it would hold neither a preview nor a marker.
            if (showPreview || chat.unreadCount > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (showPreview) preview else "",
                        modifier = Modifier.weight(1f),
                        color = MyMaxColors.textSecondary,
                        fontSize = (13 + offset).sp,
                        maxLines = if (twoLinePreview) 2 else 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (chat.unreadCount > 0) {
                        if (unreadMarker == UnreadMarker.DOT) {
                            Box(Modifier.padding(start = 8.dp).size(9.dp).clip(CircleShape).background(MyMaxColors.accentBright))
                        } else {
                            Box(
                                Modifier.padding(start = 8.dp).clip(CircleShape).background(MyMaxColors.accent).padding(horizontal = 7.dp, vertical = 2.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("${chat.unreadCount}", color = onAccent(MyMaxColors.accent), fontSize = (11 + offset).sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }
    }
}
