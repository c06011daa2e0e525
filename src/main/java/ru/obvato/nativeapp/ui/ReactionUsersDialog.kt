/*
 * Holds the user ids behind one reaction on a message, plus loading and optional error state, and
 * shows them as a dialog of names.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ru.obvato.nativeapp.protocol.MaxUser

internal data class ReactionUsersDialog(
    val messageId: Long,
    val reaction: String,
    val count: Int,
    val userIds: List<Long>,
    val isLoading: Boolean,
    val error: String? = null,
)

@Composable
internal fun ReactionUsersDialog.Show(contacts: Map<Long, MaxUser>, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${uiText("Кто поставил реакцию")} $reaction · $count") },
        text = {
            Column {
                when {
                    isLoading -> Text(uiText("Загружаю список реакций..."))
                    error != null -> Text(uiText("Не удалось загрузить список реакций"), color = MyMaxColors.danger)
                    userIds.isEmpty() -> Text(uiText("Пока никто не поставил эту реакцию"))
                    else -> userIds.forEach { Text(contacts[it]?.displayName ?: "ID $it") }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(uiText("Закрыть")) } },
    )
}
