/*
 * Shows an archive of deleted messages with a top bar, an empty-state text or a scrolling list,
 * and a video dialog. The caller owns the list and both actions: back, and clear-all, which
 * appears only when something is archived. The only local state is the video chosen for playback.
 * List items set that state through a callback, and the dialog closes by clearing it.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import ru.obvato.nativeapp.PlatformVideoPlayer
import ru.obvato.nativeapp.protocol.ArchivedDeletedMessage

@Composable
fun DeletedArchiveScreen(
    items: List<ArchivedDeletedMessage>, onBack: () -> Unit, onClearAll: () -> Unit
) {
    // Video currently shown in the player dialog, or null when closed.
    val playingState = remember { mutableStateOf<String?>(null) }
    var playing by playingState
    // The dialog is composed only while playing is non-null. Dismissing it or pressing the button
    // sets playing back to null, which removes the dialog on the next recomposition.
    playing?.let { video ->
        AlertDialog(
            onDismissRequest = { playing = null },
            confirmButton = { TextButton(onClick = { playing = null }) { Text(uiText("Закрыть")) } },
            text = {
                PlatformVideoPlayer(video, Modifier.fillMaxWidth().height(260.dp))
            },
        )
    }
    // The bottom inset is applied to the whole column, while the status-bar inset is applied only
    // inside the top bar. This lets the bar's surface colour extend behind the status bar.
    Column(Modifier.fillMaxSize().background(MyMaxColors.background).navigationBarsPadding()) {
        Surface(Modifier.fillMaxWidth(), color = MyMaxColors.surface) {
            Row(Modifier.statusBarsPadding().fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = MyMaxColors.textPrimary)
                }
                // Weight 1f makes the title take the remaining width, which pushes the optional
                // delete button to the row's end.
                Text(
                    uiText("Архив удалённых (${items.size})"),
                    Modifier.weight(1f), color = MyMaxColors.textPrimary, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The clear-all button is hidden for an empty list, so onClearAll is never offered
                // with nothing to clear.
                if (items.isNotEmpty()) {
                    IconButton(onClick = onClearAll) {
                        Icon(Icons.Filled.Delete, contentDescription = null, tint = MyMaxColors.textPrimary)
                    }
                }
            }
        }
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(uiText("Архив удалённых сообщений пуст"), color = MyMaxColors.textSecondary,
                    fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The key joins chat, message and deletion time, for example "5_12_1000". The same
                // message archived at two times therefore gets two keys, because LazyColumn
                // rejects duplicate keys. The item stores the chosen video in playing, which
                // opens the dialog above.
                items(items, key = { "${it.chatId}_${it.messageId}_${it.deletedAtMs}" }) { item ->
                    ArchivedMessageItem(item, playingState)
                }
            }
        }
    }
}
