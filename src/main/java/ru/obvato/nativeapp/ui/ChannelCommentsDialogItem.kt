/*
 * Draws the comment list's footer from shared state holders and starts loads on taps. The checks
 * run in priority order: a running load shows a spinner, then a failure shows retry, then an empty
 * list shows a notice, and otherwise a button for earlier comments appears only while more is
 * true. Both buttons launch loadComments in the given scope with the same holders, so it can
 * change what this item draws.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.MaxMessage

// Footer item of the comment list: progress, retry, empty notice or a button loading older comments.
private class ChannelCommentsDialogItem(
    private val scope: CoroutineScope,
    private val onLoad: suspend (Long?) -> List<MaxMessage>,
    private val busy: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val failedCursor: MutableState<Long?>,
    private val comments: MutableState<List<MaxMessage>>,
    private val more: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        if (busy.value) {
            CircularProgressIndicator()
        } else if (failed.value) {
            TextButton(onClick = {
                scope.launch {
                    // Retry passes the cursor kept for the failed request, so the same page is
                    // asked for again.
                    loadComments(onLoad, busy, failed, comments, more, failedCursor, failedCursor.value)
                }
            }) {
                Text(uiText("Повторить"))
            }
        } else if (comments.value.isEmpty()) {
            Text(uiText("Комментариев пока нет"))
        } else {
            if (more.value) {
                TextButton(onClick = {
                    scope.launch {
                        val first = comments.value.firstOrNull()
                        // The first loaded comment's id is the cursor; this branch is
                        // reached only when the list is non-empty.
                        loadComments(onLoad, busy, failed, comments, more, failedCursor, first?.id)
                    }
                }) {
                    Text(uiText("Загрузить предыдущие"))
                }
            }
        }
    }
}
