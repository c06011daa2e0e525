/*
 * Draws the footer of the public profile list only while the search query is blank. It shows one
 * branch, chosen from the shared states in a fixed priority: in progress, then error, then empty,
 * then more pages. Both buttons launch the caller's load on the given scope and pass it the same
 * state holders, so load can write them and this item recomposes. Retry passes null, while "more"
 * passes the order of the last listed profile.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.protocol.PublicProfileSummary

// Footer item of the public profiles list: progress, retry, empty text or "load more".
// The last argument of load is the order to continue after, or null.
@Composable
internal fun LazyItemScope.PublicProfilesFooterItem(
    scope: CoroutineScope,
    client: ProfileSyncClient,
    queryState: MutableState<String>,
    listingState: MutableState<Boolean>,
    listErrorState: MutableState<Boolean>,
    listedState: MutableState<List<PublicProfileSummary>>,
    canLoadMoreState: MutableState<Boolean>,
    load: suspend (
        ProfileSyncClient,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<List<PublicProfileSummary>>,
        MutableState<Boolean>,
        Long?,
    ) -> Unit,
) {
    // These delegated reads subscribe the composable to each state, so any write that load makes
    // redraws the footer.
    val query by queryState
    val listing by listingState
    val listError by listErrorState
    val listed by listedState
    val canLoadMore by canLoadMoreState
    // When the query is not blank, nothing is drawn.
    if (query.isBlank()) {
        // Branch order matters: while listing is true no button is shown, and an error takes
        // priority over an empty list.
        if (listing) {
            CircularProgressIndicator(
                modifier = Modifier.padding(12.dp),
                color = MyMaxColors.accentBright,
            )
        } else if (listError) {
            TextButton(onClick = { scope.launch { load(client, listingState, listErrorState, listedState, canLoadMoreState, null) } }) { Text(uiText("Повторить"), color = Color.White) }
        } else if (listed.isEmpty()) {
            Text(uiText("Опубликованных профилей пока нет."), color = MyMaxColors.textSecondary)
        } else if (canLoadMore) {
            // listed cannot be empty here because the empty branch comes first, so last() has an
            // element to return.
            TextButton(onClick = { scope.launch { load(client, listingState, listErrorState, listedState, canLoadMoreState, listed.last().order) } }) { Text(uiText("Ещё"), color = Color.White) }
        }
    }
}
