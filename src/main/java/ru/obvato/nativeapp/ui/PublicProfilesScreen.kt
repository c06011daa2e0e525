/*
 * Shows a list of public profiles with a username search, or the details of one profile when
 * `selected` is set. The list, search and loading flags live in remembered state in
 * `PublicProfilesScreen`; the search item and footer receive its state holders and `scope`. An
 * effect keyed on `query` runs the lookup. Another, keyed on `client` and `selected`, loads the
 * first page through `loadPublicProfiles`. `PublicProfileDetails` keeps its own state per id and
 * reloads when `retry` changes.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.TimeoutCancellationException

import ru.obvato.nativeapp.BackButton
import ru.obvato.nativeapp.protocol.BadgeStore
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.protocol.PublicProfile
import ru.obvato.nativeapp.protocol.PublicProfileSummary

@Composable
internal fun PublicProfilesScreen(
    client: ProfileSyncClient,
    selected: String?,
    reduceMotion: Boolean,
    onSelect: (String?) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds the rows loaded so far; the first page replaces it, and later pages are merged into it
    // by `loadPublicProfiles`.
    val listedState = remember { mutableStateOf(emptyList<PublicProfileSummary>()) }
    var listed by listedState
    val listingState = remember { mutableStateOf(false) }
    var listing by listingState
    val canLoadMoreState = remember { mutableStateOf(false) }
    var canLoadMore by canLoadMoreState
    val listErrorState = remember { mutableStateOf(false) }
    var listError by listErrorState
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    var found by remember { mutableStateOf<String?>(null) }
    var lookedUp by remember { mutableStateOf(false) }

    // Each change of `query` cancels the running block, even during the delay, and starts a new
    // one. The stale result is cleared first, so an old match never shows for new text.
    LaunchedEffect(query) {
        found = null
        lookedUp = false
        // The length rule counts the text after trimming and dropping one leading "@": "@ab" gives
        // 2 and skips the lookup, while "@abc" gives 3 and runs it. `findUsername` still gets the
        // raw `query`.
        if (query.trim().removePrefix("@").length >= 3 && client.available) {
            // Debounce typing before asking the server.
            delay(300)
            try {
                found = client.findUsername(query)?.id
            } catch (expected: Exception) {
                // A timeout counts as "not found"; real cancellation propagates.
                if (expected is CancellationException && expected !is TimeoutCancellationException) throw expected
            } finally {
                // This runs in `finally`, so an error or timeout still marks the search as done,
                // which sets "searched, nothing found" apart from "not searched yet".
                lookedUp = true
            }
        }
    }

    // Runs again when the selection goes back to null, so returning from the details reloads the
    // first page and replaces `listed`.
    LaunchedEffect(client, selected) {
        if (client.available && selected == null) {
            // The lambdas let the helper read and write this composable's state without owning it.
            loadPublicProfiles(client, { listing = it }, { listError = it }, { listed }, { listed = it }, { canLoadMore = it }, before = null)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(MyMaxColors.background)) {
        Surface(Modifier.fillMaxWidth(), color = MyMaxColors.surface) {
            Row(Modifier.statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { BackButton() }
                Text(uiText("Профили MyMAX"), color = MyMaxColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }

        when {
            // Listed first in the `when`, so an unavailable client wins over any selection.
            !client.available -> Text(uiText("Сервер оформления пока не подключён."), modifier = Modifier.padding(18.dp), color = MyMaxColors.textSecondary)
            selected != null -> PublicProfileDetails(client, selected, reduceMotion)
            else -> {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    item {
                        PublicProfilesSearchItem(onSelect, queryState, found, lookedUp)
                    }
                    // Rows are hidden while any search text is typed. The keys are profile ids, so
                    // ids must stay unique within `listed`.
                    items(if (query.isBlank()) listed else emptyList(), { it.id }) { profile ->
                        PublicProfileRow(profile, onSelect)
                    }
                    item {
                        PublicProfilesFooterItem(scope, client, queryState, listingState, listErrorState, listedState, canLoadMoreState) { c, l, e, ls, m, before ->
                            loadPublicProfiles(c, { l.value = it }, { e.value = it }, { ls.value }, { ls.value = it }, { m.value = it }, before)
                        }
                    }
                }
            }
        }
    }
}

private suspend fun loadPublicProfiles(
    client: ProfileSyncClient,
    setListing: (Boolean) -> Unit,
    setListError: (Boolean) -> Unit,
    getListed: () -> List<PublicProfileSummary>,
    setListed: (List<PublicProfileSummary>) -> Unit,
    setCanLoadMore: (Boolean) -> Unit,
    before: Long?,
) {
    // Both flags are set before the request, so the footer shows loading, not an old error, while
    // it runs.
    setListing(true)
    setListError(false)
    try {
        val profiles = client.listProfiles(before)
        var received: List<PublicProfileSummary>
        // A null `before` means a first page, which replaces the list rather than appending to it.
        if (before == null) {
            received = profiles
        } else {
            // `distinctBy` keeps the first copy of each id. Existing ids [a, b] plus a page [b, c]
            // give [a, b, c].
            received = (getListed() + profiles).distinctBy { profile -> profile.id }
        }
        setListed(received)
        // A full page means the server may have more.
        setCanLoadMore(profiles.size == 40)
    } catch (error: Exception) {
        // As in the search, only a timeout is treated as a failure, and other cancellation
        // propagates.
        if (error is CancellationException && error !is TimeoutCancellationException) throw error
        setListError(true)
    } finally {
        // Runs even when cancellation is rethrown, so `listing` is never left true.
        setListing(false)
    }
}

@Composable
private fun PublicProfileDetails(client: ProfileSyncClient, id: String, reduceMotion: Boolean) {
    // Keyed on `id`, so opening another profile starts again from empty, loading state.
    var profile by remember(id) { mutableStateOf<PublicProfile?>(null) }
    var loading by remember(id) { mutableStateOf(true) }
    var failed by remember(id) { mutableStateOf(false) }
    val retryState = remember(id) { mutableStateOf(0) }
    val retry by retryState
    // Keying on `retry` restarts the load each time that counter changes.
    LaunchedEffect(client, id, retry) {
        loading = true
        failed = false
        try {
            // If a retry fails, the profile from an earlier success under the same id is left in
            // place alongside `failed`.
            profile = client.lookup(id)
        } catch (error: Exception) {
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            failed = true
        } finally {
            loading = false
        }
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            PublicProfileDetailsItem(retryState, reduceMotion, profile, loading, failed)
        }
    }
}

@Composable
private fun PublicProfilesSearchItem(onSelect: (String?) -> Unit, queryState: MutableState<String>, found: String?, lookedUp: Boolean) {
    var query by queryState
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(uiText("Поиск")) },
            placeholder = { Text(uiText("Имя пользователя MyMAX")) },
        )
        // `found` is the id of the profile whose username matched; "nothing found" shows only
        // once a search has finished.
        if (found != null) {
            TextButton(onClick = { onSelect(found) }) {
                Text("@${query.trim().removePrefix("@")}", color = MyMaxColors.accentBright)
            }
        } else if (lookedUp) {
            Text(uiText("Ничего не найдено"), color = MyMaxColors.textSecondary)
        }
    }
}

@Composable
private fun PublicProfileRow(profile: PublicProfileSummary, onSelect: (String?) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onSelect(profile.id) },
        shape = RoundedCornerShape(16.dp),
        color = MyMaxColors.surface,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            UserAvatar(profile.name, profile.id.hashCode().toLong(), null, 40.dp)
            Text(profile.name, color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun PublicProfileDetailsItem(retryState: MutableState<Int>, reduceMotion: Boolean, profile: PublicProfile?, loading: Boolean, failed: Boolean) {
    var retry by retryState
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A profile from an earlier success stays shown above a later failure.
        profile?.let {
            val badgeIds = it.identity?.badgeIds.orEmpty()
            ProfileHeader(
                user = null,
                badges = BadgeStore.cloudBadges.filter { badge -> badge.id in badgeIds },
                appearance = it.appearance,
                reduceMotion = reduceMotion,
                titleOverride = it.name,
            )
            it.identity?.username?.takeIf { name -> name.isNotBlank() }?.let { name ->
                ProfileCopyButton("@$name", "@$name")
            }
        }
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.padding(18.dp), color = MyMaxColors.accentBright)
        } else if (failed) {
            Text(uiText("Не удалось загрузить данные. Попробуй ещё раз."), modifier = Modifier.padding(18.dp), color = MyMaxColors.danger)
            TextButton(onClick = { retry++ }) { Text(uiText("Повторить"), color = MyMaxColors.accentBright) }
        }
    }
}
