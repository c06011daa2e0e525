/*
 * Keeps a user's profile appearance published in a remote catalogue and shows the panel that
 * controls it. rememberProfileSharing holds one ProfileSharing per client and user. A long-lived
 * effect watches the enabled flag, name, appearance and retry value together, waits briefly, then
 * syncs or hides the appearance and writes progress and errors back into that shared object.
 * ProfileSyncPanel reads that object's status and failure flags and offers retry and hide actions.
 * It also offers a dialog that links or unlinks the appearance through the caller's suspend
 * callback, and it tracks that second operation in its own local state.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.MaxApiException
import ru.obvato.nativeapp.protocol.ProfileAppearance
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.protocol.ProfileSyncException

/**
 * Shown while a sync or hide call runs; it is replaced by the result message, or cleared to null
 * after a successful hide.
 */
private const val uiSyncInProgress = "Обновляем каталог MyMAX…"

@Composable
internal fun rememberProfileSharing(
    client: ProfileSyncClient,
    userId: Long,
    displayName: String,
    appearance: ProfileAppearance
): ProfileSharing {
    // Keyed on client and user, so a different account gets a fresh ProfileSharing, while
    // recompositions keep the same instance and its status.
    val sharing = remember(client, userId) { ProfileSharing(client, userId) }
    // Control characters are dropped before trimming and capping at 40 characters, e.g. "  \tab\n
    // " becomes "ab"; a blank result falls back to "MyMAX".
    val fallbackName = displayName.filterNot { it.isISOControl() }.trim().take(40).ifBlank { "MyMAX" }
    // rememberUpdatedState lets the long-lived effect below read current values without restarting
    // it. A blank custom name is replaced by the fallback. retry is part of the value, so a change
    // to it alone also yields a new update.
    val update by rememberUpdatedState(AppearanceUpdate(sharing.enabled, sharing.name.trim().ifBlank { fallbackName }, appearance, sharing.retry))
    LaunchedEffect(client, userId) {
        // With no server, nothing is ever synced and status stays untouched; the panel reports
        // this case on its own.
        if (!client.available) return@LaunchedEffect
        // conflate keeps only the newest pending update while a pass is waiting or in flight, so a
        // burst of edits collapses rather than queues.
        snapshotFlow { update }.conflate().collect {
            // Debounce edits, then sync whatever the latest state is
            delay(550)
            // Reads the latest state after the wait instead of the emitted value, so an edit made
            // during the 550 ms delay is the one that gets sent.
            val request = update
            // A null enabled flag skips the pass without touching status or failed.
            val enabled = request.enabled ?: return@collect
            sharing.failed = false
            sharing.status = uiSyncInProgress
            try {
                if (enabled) client.syncAppearance(userId, request.name, request.appearance)
                else client.hideAppearance(userId)
                sharing.status = if (enabled) "Оформление синхронизировано." else null
            } catch (cause: Exception) {
                // Real cancellation, from the effect leaving composition or its keys changing,
                // must propagate to stop the collector. A timeout is a subclass of it but is
                // reported as an ordinary failure.
                if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
                sharing.failed = true
                // These status codes pick a message regardless of direction; any other error gets
                // a message that depends on whether the pass was syncing or hiding.
                sharing.status = when ((cause as? ProfileSyncException)?.status) {
                    501 -> "Живая аватарка и новые рамки пока доступны только на устройстве."
                    413 -> "Баннер слишком большой для облака."
                    415 -> "Для облака выбери JPG, PNG, GIF, WebP, MP4 или WebM."
                    else -> if (enabled) "Не удалось обновить оформление в каталоге." else "Не удалось скрыть профиль в каталоге."
                }
            }
        }
    }
    return sharing
}

@Composable
fun ProfileSyncPanel(sharing: ProfileSharing, onChangeProfileLink: suspend (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // All four link states are keyed on sharing, so they reset when a different ProfileSharing is
    // passed in.
    var changingLink by remember(sharing) { mutableStateOf(false) }
    var linkBusy by remember(sharing) { mutableStateOf(false) }
    var linkStatus by remember(sharing) { mutableStateOf<String?>(null) }
    var linkFailed by remember(sharing) { mutableStateOf(false) }
    if (changingLink) {
        AlertDialog(
            onDismissRequest = { changingLink = false },
            confirmButton = {
                TextButton(onClick = {
                    changingLink = false
                    linkBusy = true
                    linkStatus = null
                    scope.launch {
                        // The confirm button links (true) and the inner button below unlinks
                        // (false). It runs in the composition's scope, so leaving the screen
                        // cancels it and sets no status, while finally still clears linkBusy.
                        try {
                            onChangeProfileLink(true)
                            linkFailed = false
                            linkStatus = "Оформление связано с профилем MAX."
                        } catch (cause: Exception) {
                            if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
                            linkFailed = true
                            // A MaxApiException's own message is shown as is; any other failure
                            // gets a generic hint.
                            linkStatus = (cause as? MaxApiException)?.message ?: "Не удалось изменить привязку. Проверь синхронизацию и подключение к MAX."
                        } finally {
                            linkBusy = false
                        }
                    }
                }) { Text("Подключить MAX", color = MyMaxColors.accentBright) }
            },
            dismissButton = { TextButton(onClick = { changingLink = false }) { Text("Отмена", color = MyMaxColors.textSecondary) } },
            title = { Text("Связать оформление?", color = MyMaxColors.textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(
                        uiText("MyMAX добавит короткий код в публичное поле «О себе» в MAX, сохранив остальной текст. Другие пользователи MyMAX увидят оформление, когда откроют твою карточку.")
                    )
                    TextButton(onClick = {
                        changingLink = false
                        linkBusy = true
                        linkStatus = null
                        scope.launch {
                            try {
                                onChangeProfileLink(false)
                                linkFailed = false
                                linkStatus = "Ссылка удалена из поля «О себе»."
                            } catch (cause: Exception) {
                                if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
                                linkFailed = true
                                linkStatus = (cause as? MaxApiException)?.message ?: "Не удалось изменить привязку. Проверь синхронизацию и подключение к MAX."
                            } finally {
                                linkBusy = false
                            }
                        }
                    }) { Text("Скрыть в MAX", color = MyMaxColors.textSecondary) }
                }
            }
        )
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MyMaxColors.surface
    ) {
        Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(uiText("Оформление в MyMAX"), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (!sharing.available) {
                Text(uiText("Сервер оформления пока не подключён."), color = MyMaxColors.textSecondary, fontSize = 13.sp)
            } else {
                // The hide action appears when sharing is on, or when the choice is still unknown
                // but something was published before.
                if (sharing.enabled == true || (sharing.enabled == null && sharing.hasPreviousPublication)) {
                    TextButton(onClick = { sharing.setVisible(false) }) { Text("Скрыть с профиля", color = MyMaxColors.textSecondary) }
                }
                sharing.status?.let { Text(uiText(it), color = if (sharing.failed) MyMaxColors.danger else MyMaxColors.textSecondary, fontSize = 13.sp) }
                // Retry is offered only after the last sync or hide attempt failed.
                if (sharing.failed) TextButton(onClick = sharing::retrySync) { Text("Повторить", color = MyMaxColors.accentBright) }
                // Stays visible once a link attempt has produced a status, so a failed attempt can
                // be repeated; it is disabled while a link call runs.
                if (sharing.enabled == true || sharing.hasPreviousPublication || linkStatus != null) TextButton(onClick = { changingLink = true }, enabled = !linkBusy) { Text("Изменить привязку к MAX", color = MyMaxColors.accentBright) }
                linkStatus?.let { Text(uiText(it), color = if (linkFailed) MyMaxColors.danger else MyMaxColors.textSecondary, fontSize = 13.sp) }
            }
        }
    }
}
