/*
 * Labels and the channel hint of CreateChatDialog. Like the dialog, they take the en flag and pick
 * the English or the Russian text themselves.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Text of the Create button; while the request runs it says that creation is in progress.
 */
@Composable
internal fun createButtonLabel(isCreating: Boolean, en: Boolean) {
    Text(
        text = if (isCreating) {
            if (en) "Creating…" else "Создаём…"
        } else {
            if (en) "Create" else "Создать"
        },
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun dismissButtonLabel(en: Boolean) {
    Text(text = if (en) "Cancel" else "Отмена", color = MyMaxColors.textSecondary)
}

/**
 * One half of the group/channel selector; the active half is drawn on the accent colour, so its
 * text takes the matching contrast colour.
 */
@Composable
internal fun channelOptionLabel(channelType: Boolean, en: Boolean, active: Boolean) {
    Text(
        text = if (channelType) {
            if (en) "Channel" else "Канал"
        } else {
            if (en) "Group" else "Группа"
        },
        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
        color = if (active) onAccent(MyMaxColors.accent) else MyMaxColors.textSecondary,
        fontSize = 14.sp,
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun nameFieldLabel(en: Boolean) {
    Text(text = if (en) "Name" else "Название")
}

/**
 * Shown instead of the participant picker while the channel option is active.
 */
@Composable
internal fun channelInfoContent(en: Boolean) {
    Text(
        text = if (en) {
            "Admins post in a channel and subscribers read. You can invite subscribers after it is created."
        } else {
            "В канале пишут администраторы, а подписчики читают. Подписчиков можно пригласить после создания."
        },
        modifier = Modifier.padding(12.dp),
        color = MyMaxColors.textSecondary,
        fontSize = 12.sp,
    )
}
