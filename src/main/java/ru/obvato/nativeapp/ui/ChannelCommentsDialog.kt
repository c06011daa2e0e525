/*
 * Shows a modal dialog of comments that are loaded page by page through the caller's onLoad. The
 * newest page comes first, and older pages are merged in on demand. Remembered state holds the
 * list, a loading flag, a failure flag with the cursor that failed, and whether older comments may
 * exist. The load function updates all of this; it runs once on entry and again from the header
 * row's retry or older action. Senders are looked up in contacts.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.AvatarShape
import ru.obvato.nativeapp.protocol.MaxMessage
import ru.obvato.nativeapp.protocol.MaxUser

@Composable
fun ChannelCommentsDialog(
    contacts: Map<Long, MaxUser>,
    onLoad: suspend (beforeMessageId: Long?) -> List<MaxMessage>,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The holders themselves are kept so loadComments can write them; the delegated reads below
    // are what the dialog draws from.
    val commentsState = remember { mutableStateOf<List<MaxMessage>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val loadFailedState = remember { mutableStateOf(false) }
    val hasMoreOlderState = remember { mutableStateOf(false) }
    val loadFailedBeforeState = remember { mutableStateOf<Long?>(null) }
    val comments by commentsState
    val loading by loadingState
    val loadFailed by loadFailedState
    val hasMoreOlder by hasMoreOlderState
    val loadFailedBefore by loadFailedBeforeState

    // A null cursor replaces the list with the newest page, and an id cursor fetches comments
    // before that id and merges them in.
    suspend fun load(beforeMessageId: Long?) = loadComments(
        onLoad, loadingState, loadFailedState, commentsState, hasMoreOlderState, loadFailedBeforeState, beforeMessageId,
    )

    // The Unit key runs the first load once, when the dialog enters composition.
    LaunchedEffect(Unit) { load(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Комментарии") },
        text = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header row shows one state only, in priority order: spinner, then retry,
                // then load-older. During loading or after a failure, the load-older action is
                // hidden even if hasMoreOlder is true.
                item {
                    when {
                        loading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                        }
                        loadFailed -> Box(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The cursor is captured at click time, before the coroutine
                                    // starts.
                                    val before = loadFailedBefore
                                    scope.launch { load(before) }
                                }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("Не удалось загрузить. Повторить", style = MaterialTheme.typography.labelLarge) }
                        // The label reads "previous" while at most one page (30 items) is loaded,
                        // and "older" after that.
                        hasMoreOlder -> Box(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Because the list is sorted oldest first, its first id is the
                                    // cursor for the next older page.
                                    val oldest = comments.firstOrNull()?.id
                                    if (oldest != null) scope.launch { load(oldest) }
                                }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text(if (comments.size <= 30) "Показать предыдущие" else "Показать более старые") }
                    }
                }
                // The empty message appears only after a load that succeeded with no comments.
                if (!loading && !loadFailed && comments.isEmpty()) {
                    item {
                        Text("Комментариев нет", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Keying by id keeps existing rows stable when older comments are prepended.
                items(comments, key = { it.id }) { comment ->
                    val sender = contacts[comment.senderId]
                    Row(verticalAlignment = Alignment.Top) {
                        UserAvatar(
                            id = comment.senderId,
                            title = sender?.displayName ?: "",
                            avatarUrl = sender?.avatarUrl,
                            size = 30.dp,
                            shape = AvatarShape.CIRCLE,
                        )
                        Spacer(Modifier.size(8.dp))
                        Column(Modifier.fillMaxWidth()) {
                            // An unknown sender falls back to "id" followed by the numeric
                            // senderId.
                            Text(
                                sender?.displayName ?: "id${comment.senderId}",
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // A comment with empty text is shown with the attachment placeholder.
                            Text(
                                comment.text.ifEmpty { "(вложение)" },
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Loads one page of comments through onLoad into the given holders; the dialog's load and the
 * footer item both run it.
 */
internal suspend fun loadComments(
    onLoad: suspend (beforeMessageId: Long?) -> List<MaxMessage>,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    commentsState: MutableState<List<MaxMessage>>,
    more: MutableState<Boolean>,
    failedCursor: MutableState<Long?>,
    beforeMessageId: Long?,
) {
    var loading by busy
    var loadFailed by failed
    var comments by commentsState
    var hasMoreOlder by more
    var loadFailedBefore by failedCursor
    loading = true
    loadFailed = false
    try {
        val chunk = onLoad(beforeMessageId)
        // The merge drops repeated ids, keeping the new chunk's copy, then sorts by timeMs
        // ascending, so the first element is always the oldest.
        val combined = if (beforeMessageId == null) {
            chunk
        } else {
            (chunk + comments).distinctBy { it.id }.sortedBy { it.timeMs }
        }
        // короткий чанк = дошли до самого старого
        hasMoreOlder = chunk.size >= 30 && (beforeMessageId == null || combined.size > comments.size)
        // This runs after hasMoreOlder, which compares against the previous list size. For
        // example, a full older page of 30 that only repeats loaded ids leaves the size
        // unchanged and hides the button, while a page of 29 always ends paging.
        comments = combined
    } catch (_: TimeoutCancellationException) {
        loadFailed = true
        // The failed cursor is kept so that retry repeats the same request, either the first
        // page or the same older page.
        loadFailedBefore = beforeMessageId
    } catch (e: CancellationException) {
        // Any other cancellation, such as the dialog leaving composition, is rethrown so the
        // coroutine actually stops.
        throw e
    } catch (_: Exception) {
        loadFailed = true
        loadFailedBefore = beforeMessageId
    } finally {
        // The finally block clears the spinner on success, failure and cancellation alike.
        loading = false
    }
}
