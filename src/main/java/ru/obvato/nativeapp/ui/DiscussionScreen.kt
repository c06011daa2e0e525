/*
 * Shows a full-screen dialog that first runs the suspend resolver to obtain a page URL, then
 * closes itself, shows an error with an optional retry, or hosts the page in DiscussionWebView.
 * Four remembered state values drive what is drawn. The effect keyed on retry resets them and
 * reruns the resolver, so bumping retry is the only way to restart loading. In checkout mode a 409
 * ProfileSyncException leads to a final message with no retry, and external links go to
 * openExternalUrl.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

import ru.obvato.nativeapp.DiscussionWebView
import ru.obvato.nativeapp.openExternalUrl
import ru.obvato.nativeapp.protocol.ProfileSyncException

/**
 * Full-screen dialog showing a web page. [onResolve] returns the page URL to load
 * or null, in which case the dialog is closed; [onClose] dismisses the dialog.
 */
@Composable
fun DiscussionScreen(
    title: String,
    onResolve: suspend () -> String?,
    onClose: () -> Unit,
    checkout: Boolean = false,
) {
    var page by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    var alreadyOwned by remember { mutableStateOf(false) }
    // Serves only as the LaunchedEffect key: each increment cancels any running resolve and starts
    // a fresh one.
    var retry by remember { mutableStateOf(0) }

    LaunchedEffect(retry) {
        // Resetting first brings back the spinner during a retry instead of leaving the previous
        // error on screen.
        page = null
        failed = false
        alreadyOwned = false
        try {
            val resolved = onResolve()
            if (resolved == null) {
                onClose()
            } else {
                page = resolved
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so it has to be
            // caught before the next clause; otherwise a timeout inside onResolve would be
            // rethrown instead of shown as a failure.
            failed = true
        } catch (cancelled: CancellationException) {
            // Other cancellations, such as the dialog leaving composition or retry changing, are
            // rethrown so the coroutine ends without being marked as failed.
            throw cancelled
        } catch (failure: ProfileSyncException) {
            // Only status 409 while checkout is true counts as already owned. A 409 outside
            // checkout, or any other status, shows the ordinary failure text.
            alreadyOwned = checkout && failure.status == 409
            failed = true
        } catch (_: Exception) {
            failed = true
        }
    }

    // The content column is kept clear of the status bar, navigation bar and keyboard.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MyMaxColors.background,
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding(),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(end = 16.dp).height(54.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onClose) { Text("×", style = MaterialTheme.typography.titleLarge) }
                    Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                HorizontalDivider(color = MyMaxColors.divider)
                val web = page
                // Failure is checked before the page, so an onFailure from the WebView replaces a
                // loaded page with the error view even though page stays set. Retry then clears
                // both values.
                when {
                    // weight(1f) lets each body variant fill the height left under the 54dp header
                    // row and the divider.
                    failed -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                uiText(
                                    if (alreadyOwned) "У вас уже есть MyMAX Plus навсегда"
                                    else if (checkout) "Оплата MyMAX Plus сейчас недоступна"
                                    else "Не удалось открыть обсуждение",
                                ),
                            )
                            // When the item is already owned the message is final, so no retry
                            // button is offered.
                            if (!alreadyOwned) TextButton(onClick = { retry++ }) { Text(uiText("Повторить")) }
                        }
                    }
                    web != null -> DiscussionWebView(
                        url = web,
                        onClose = onClose,
                        onFailure = { failed = true },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        onTelegramLink = if (checkout) ::openExternalUrl else null,
                    )
                    else -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Shown while page is null and nothing has failed, which is the time
                        // onResolve is running.
                        CircularProgressIndicator()
                    }
                }
            }
        }
    }
}
