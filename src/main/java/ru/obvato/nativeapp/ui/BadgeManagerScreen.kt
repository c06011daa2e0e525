/*
 * The badge manager that the profile opens for admins: the catalogue of BadgeStore with an award
 * button per badge for the picked user (the owner by default), custom badges with their own icon
 * (created here, deleted from the catalogue) and the awarded badges per user with a revoke button.
 * Everything is kept on this device by BadgeStore; its state comes back in through `state`.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.BackButton
import ru.obvato.nativeapp.PickedFile
import ru.obvato.nativeapp.protocol.BadgeStore
import ru.obvato.nativeapp.protocol.BadgeStoreState
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.rememberFilePicker

/**
 * Lays out a top bar with a back button over one scrolling column of sections, all drawn from the
 * caller's state snapshot. Taps call award, deleteBadge, createBadge or revoke on the store
 * directly. The lists change only when the caller passes a new state. Four remembered values stay
 * on the screen itself: the target user, the draft title, the picked icon and a status message.
 * Catalogue rows award to the target user, while rows in the awarded section revoke from their own
 * user.
 */
@Composable
internal fun BadgeManagerScreen(
    store: BadgeStore,
    state: BadgeStoreState,
    owner: MaxUser?,
    users: Map<Long, MaxUser>,
    onBack: () -> Unit,
) {
    // Keyed on owner?.id, so a different owner resets the target to that owner. With a null owner
    // the target starts at 0L until a user button is tapped.
    var targetId by remember(owner?.id) { mutableStateOf(owner?.id ?: 0L) }
    var title by remember { mutableStateOf("") }
    var icon by remember { mutableStateOf<PickedFile?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // A successful pick stores the file and clears any status message. A read error shows the
    // message instead.
    val pickIcon = rememberFilePicker(2_000_000, onReadError = { message = "Не удалось открыть иконку. Выбери изображение до 2 МБ." }) {
        icon = it
        message = null
    }
    // The owner is matched first, then the users map. Any other id falls back to its number, e.g.
    // 42 gives "ID 42".
    fun nameOf(userId: Long) = if (userId == owner?.id) owner.displayName else users[userId]?.displayName ?: "ID $userId"
    // These are the badge ids already held by the target, or empty when it has none. It decides
    // which catalogue rows show an award button.
    val awarded = state.awardsByUser[targetId].orEmpty()

    Column(modifier = Modifier.fillMaxSize().background(MyMaxColors.background)) {
        Surface(Modifier.fillMaxWidth(), color = MyMaxColors.surface) {
            Row(Modifier.statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { BackButton() }
                Text(uiText("Управление бейджами"), color = MyMaxColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(uiText("Выдача хранится на этом устройстве"), color = MyMaxColors.textSecondary, fontSize = 13.sp)
            // The message stays until a successful pick or a successful create clears it.
            message?.let { Text(uiText(it), color = MyMaxColors.textSecondary, fontSize = 13.sp) }

            // The user the catalogue's buttons award to: the owner, then the known users.
            SectionTitle(uiText("Значки пользователей"))
            (listOfNotNull(owner?.id) + users.keys.filter { it != owner?.id }).forEach { userId ->
                TextButton(onClick = { targetId = userId }) {
                    // Only the button whose id equals targetId is drawn in the accent colour.
                    Text(nameOf(userId), color = if (userId == targetId) MyMaxColors.accentBright else MyMaxColors.textSecondary)
                }
            }

            SectionTitle(uiText("Каталог значков"))
            state.badges.forEach { badge ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BadgeMarks(listOf(badge))
                    Text(uiText(badge.title), modifier = Modifier.weight(1f), color = MyMaxColors.textPrimary)
                    // Order matters here: a coming-soon badge gets no award control even if
                    // awarded. Otherwise an awarded badge shows a label, and any other badge shows
                    // an award button for the current target.
                    when {
                        badge.isComingSoon -> Unit
                        badge.id in awarded -> Text(uiText("Уже выдано"), color = MyMaxColors.textSecondary, fontSize = 13.sp)
                        else -> TextButton(onClick = { store.award(targetId, badge.id) }) {
                            // When the owner is the target, the label is the self wording.
                            // Otherwise the label names the target through nameOf.
                            Text(if (targetId == owner?.id) uiText("Выдать себе") else "${uiText("Выдать")}: ${nameOf(targetId)}", color = MyMaxColors.accentBright)
                        }
                    }
                    // Built-in badges never get a delete button. Every other badge does, including
                    // coming-soon ones, and deleting one sets a status message.
                    if (!badge.isBuiltIn) {
                        TextButton(onClick = { store.deleteBadge(badge.id); message = "Значок удалён" }) { Text(uiText("Удалить"), color = MyMaxColors.danger) }
                    }
                }
            }

            SectionTitle(uiText("Создать значок"))
            // The title is cut to its first 32 characters on every change, so longer pasted text
            // keeps only its start.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it.take(32) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(uiText("Название")) },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { pickIcon("image/*") }) { Text(uiText("Загрузить иконку"), color = MyMaxColors.accentBright) }
                if (icon != null) Text(uiText("Значок выбран"), color = MyMaxColors.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // The button is enabled only with a non-blank title and an icon. The click still
                // returns early without an icon. A true result clears the title, icon and message,
                // while false keeps them and shows an error.
                TextButton(
                    onClick = {
                        val picked = icon ?: return@TextButton
                        if (store.createBadge(title, picked)) { title = ""; icon = null; message = null }
                        else message = "Не удалось сохранить изменения. Попробуй ещё раз."
                    },
                    enabled = title.isNotBlank() && icon != null,
                ) { Text(uiText("Создать")) }
            }

            SectionTitle(uiText("Выданные значки"))
            // Each user key gets a name line. When forUser returns no badges for that key, only
            // the name is shown.
            state.awardsByUser.keys.forEach { userId ->
                Text(nameOf(userId), color = MyMaxColors.textPrimary, fontWeight = FontWeight.Medium)
                state.forUser(userId).forEach { badge ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        BadgeMarks(listOf(badge))
                        Text(uiText(badge.title), modifier = Modifier.weight(1f), color = MyMaxColors.textSecondary)
                        // Revokes from this row's own user, whatever targetId currently is.
                        TextButton(onClick = { store.revoke(userId, badge.id) }) { Text(uiText("Снять"), color = MyMaxColors.danger) }
                    }
                }
            }
        }
    }
}

/**
 * The 8dp top padding adds to the column's 8dp spacing, so sections stand further apart than rows.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, modifier = Modifier.padding(top = 8.dp), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
