/*
 * Renders the top block of a chat info list: a peer profile header for one-to-one dialogs, or an
 * avatar and title for other chats. Below that come a type and member-count line, an optional
 * description, three equal action buttons and conditional edit and leave buttons. All data comes
 * from the parameters. Every tap is passed to a caller-supplied callback, so the composable keeps
 * no state of its own.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MaxBadge
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.ProfileAppearance

@Composable
internal fun LazyItemScope.ChatInfoDetails(
    chat: MaxChat,
    contacts: Map<Long, MaxUser>,
    peerBadges: List<MaxBadge>,
    peerAppearance: ProfileAppearance,
    reduceMotion: Boolean,
    onOpenMemberProfile: (Long) -> Unit,
    peerUsername: String?,
    onEditProfile: () -> Unit,
    onRequestLeave: () -> Unit,
    onToggleMute: () -> Unit,
    onTogglePin: () -> Unit,
    onMarkRead: () -> Unit,
) {
    // В личном диалоге показываем заголовок профиля собеседника; нажатие открывает его профиль.
    val dialogPeerId = chat.peerId?.takeIf { chat.type == "DIALOG" && it > 0L }
    // The top padding is dropped when a peer header is shown, so ProfileHeader sits flush with the
    // item top. Other chats get 16dp.
    Column(
        Modifier
            .fillMaxWidth()
            .background(MyMaxColors.surface)
            .padding(top = if (dialogPeerId == null) 16.dp else 0.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (dialogPeerId != null) {
            // If the peer is not in contacts, a MaxUser is built from the chat itself so the
            // header still renders. For example, peerId 42 with no contact entry gives MaxUser(42,
            // chat.title, "", null, chat.avatarUrl).
            val user = contacts[dialogPeerId]
                ?: MaxUser(dialogPeerId, chat.title, "", null, chat.avatarUrl)
            ProfileHeader(
                user,
                peerBadges,
                peerAppearance,
                reduceMotion,
                Modifier.clickable { onOpenMemberProfile(dialogPeerId) },
                MyMaxColors.surface,
            )
            // A null or whitespace-only username shows no copy button. Otherwise the same
            // @-prefixed handle is passed as both arguments.
            val handle = peerUsername?.takeIf { it.isNotBlank() }
            if (handle != null) {
                ProfileCopyButton("@$handle", "@$handle")
            }
        } else {
            // Groups, channels and dialogs whose peerId is null or not positive take this branch.
            // They show a 76dp avatar and the bold centred title.
            UserAvatar(chat.title, chat.id, chat.avatarUrl, 76.dp)
            Spacer(Modifier.height(12.dp))
            Text(
                chat.title,
                color = MyMaxColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(4.dp))
        val type = chat.type
        // Any type other than DIALOG or CHANNEL, including null or unknown values, is labelled as
        // a group.
        val group = uiText(
            when {
                type == "DIALOG" -> "Личный чат"
                type == "CHANNEL" -> "Канал"
                else -> "Группа"
            },
        )
        val members = uiText("Участников")
        Text(
            buildString {
                append(group)
                // The count is appended only when positive. With participantsCount 12 the line is
                // the type label, a middle dot, the members label and 12. With 0 only the type
                // label remains.
                if (chat.participantsCount > 0) append(" · $members ${chat.participantsCount}")
            },
            color = MyMaxColors.textSecondary,
            fontSize = 13.sp,
        )
        val description = chat.description
        // Null, empty and whitespace-only descriptions are skipped together with their spacer.
        if (!description.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                description,
                color = MyMaxColors.textPrimary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
        Spacer(Modifier.height(16.dp))
        // Each button gets weight 1f, so the three share the row width equally with 10dp gaps.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon and label show the action a tap will take. A muted chat shows the
            // Notifications icon and the sound-on label, and chat.isMuted is passed as the third
            // argument.
            InfoActionButton(
                if (chat.isMuted) Icons.Filled.Notifications else Icons.Filled.NotificationsOff,
                uiText(if (chat.isMuted) "Звук вкл." else "Без звука"),
                chat.isMuted,
                onToggleMute,
                Modifier.weight(1f),
            )
            InfoActionButton(
                Icons.Filled.PushPin,
                uiText(if (chat.isPinned) "Открепить" else "Закрепить"),
                chat.isPinned,
                onTogglePin,
                Modifier.weight(1f),
            )
            // Mark-read has no toggled state, so it always passes false for that argument.
            InfoActionButton(
                Icons.Filled.DoneAll,
                uiText("Прочитать"),
                false,
                onMarkRead,
                Modifier.weight(1f),
            )
        }
        if (chat.canEditProfile) {
            TextButton(onClick = onEditProfile) { Text("Изменить профиль") }
        }
        // Dialogs never show a leave button. CHANNEL gets channel wording, and every other type
        // gets group wording.
        if (chat.type != "DIALOG") {
            TextButton(onClick = onRequestLeave) {
                Text(if (chat.type == "CHANNEL") "Покинуть канал" else "Покинуть группу")
            }
        }
    }
    // The divider is emitted after the column inside the same lazy item, separating it from the
    // items that follow.
    HorizontalDivider(color = MyMaxColors.divider)
}
