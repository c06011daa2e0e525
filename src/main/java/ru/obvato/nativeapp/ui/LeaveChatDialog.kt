/*
 * Shows a confirmation dialog for leaving a chat, worded for a channel or a group depending on the
 * chat type. Confirming starts the suspend onLeave in a coroutine tied to the composition. Success
 * calls onDismiss, and failure shows an error line and lets the user try again. Two state flags,
 * leaving and failed, control whether the buttons are enabled, whether the spinner shows and
 * whether the error text appears.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.MaxChat

@Composable
fun LeaveChatDialog(
    chat: MaxChat,
    onDismiss: () -> Unit,
    onLeave: suspend () -> Unit,
) {
    // This scope is cancelled when the dialog leaves composition, so a running leave request does
    // not outlive the dialog.
    val scope = rememberCoroutineScope()
    // Stays true from the confirm tap until onLeave returns or throws, locking both buttons and
    // outside dismissal.
    var leaving by remember { mutableStateOf(false) }
    // Set only when onLeave throws, and cleared at the start of each new attempt.
    var failed by remember { mutableStateOf(false) }
    // Any type other than exactly "CHANNEL" gets the group wording.
    val isChannel = chat.type == "CHANNEL"
    val actionText = uiText(if (isChannel) "Покинуть канал" else "Покинуть группу")
    AlertDialog(
        onDismissRequest = {
            // The dialog cannot be dismissed while the leave request is running.
            if (!leaving) {
                onDismiss()
            }
        },
        title = { Text(uiText(if (isChannel) "Покинуть канал?" else "Покинуть группу?")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(chat.title, color = MyMaxColors.textPrimary)
                Text(uiText("Чтобы снова получать сообщения, нужно заново вступить."))
                if (failed) {
                    Text(uiText("Не удалось выйти. Попробуй ещё раз."), color = MyMaxColors.danger)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !leaving,
                onClick = {
                    leaving = true
                    failed = false
                    scope.launch {
                        // If onLeave returns, onDismiss lets the caller close the dialog. If it
                        // throws, the failure is kept here and shown as the error line.
                        runCatching { onLeave() }
                            .onSuccess { onDismiss() }
                            .onFailure { failed = true }
                        // Runs after either outcome, so the buttons are enabled again and a failed
                        // leave can be retried.
                        leaving = false
                    }
                },
                content = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (leaving) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        }
                        Text(actionText)
                    }
                },
            )
        },
        dismissButton = { TextButton(enabled = !leaving, onClick = onDismiss, content = { Text("Отмена") }) },
        containerColor = MyMaxColors.surface,
        titleContentColor = MyMaxColors.textPrimary,
        textContentColor = MyMaxColors.textSecondary,
    )
}
