/*
 * Runs the MyMAX accounts screen: it keeps the username form and the admin user list as remembered
 * state, passes that state to MyMaxAccountsContent, and opens a dialog for a chosen user. Every
 * server action goes through runAccountAction, which allows one request at a time through the
 * shared busy flag and turns failures into a message. In moderation mode the first page of users
 * is fetched through loadAccounts, which runs again after each ban or badge change so the list
 * matches the server.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.BadgeStore
import ru.obvato.nativeapp.protocol.MyMaxIdentity
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.protocol.ProfileSyncException
import java.util.concurrent.CancellationException

@Composable
internal fun MyMaxAccountsScreen(
    sync: ProfileSyncClient,
    userId: Long,
    moderation: Boolean,
    identity: MyMaxIdentity?,
    onRefreshIdentity: () -> Unit,
    onLinkUsername: suspend (String) -> Unit,
    onBack: () -> Unit,
) {
    // Work started here is cancelled when the screen leaves composition, since the scope comes
    // from rememberCoroutineScope.
    val scope = rememberCoroutineScope()
    // Поле имени начинается с имени из identity и сбрасывается, когда это имя меняется.
    val username = remember(identity?.username) { mutableStateOf(identity?.username ?: "") }
    val code = remember { mutableStateOf("") }
    val showCode = remember { mutableStateOf(false) }
    val users = remember { mutableStateOf<List<MyMaxIdentity>>(emptyList()) }
    // Holds the cursor for the next page of users from the last load.
    val after = remember { mutableStateOf<Long?>(null) }
    // A non-null value opens the user dialog below; each dialog action clears it before its
    // request starts.
    val selected = remember { mutableStateOf<MyMaxIdentity?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    // Runs again whenever moderation changes. The load runs in the remembered scope, not the
    // effect's, so a restart does not cancel it, and runAccountAction skips it while another action
    // is busy.
    LaunchedEffect(moderation) {
        if (!moderation) return@LaunchedEffect
        runAccountAction(scope, busy, message) {
            loadAccounts(sync, userId, users, after)
        }
    }

    // Only one leading @ is removed: "  @ivan " gives "ivan", while "@@ivan" gives "@ivan".
    val normalized = username.value.trim().removePrefix("@")
    val validName = ProfileSyncClient.usernameFormat.matches(normalized) &&
        normalized.any(Char::isLetter)

    Surface(modifier = Modifier.fillMaxSize(), color = MyMaxColors.background) {
        MyMaxAccountsContent(
            onBack = onBack,
            moderation = moderation,
            username = username,
            validName = validName,
            identity = identity,
            scope = scope,
            sync = sync,
            userId = userId,
            normalized = normalized,
            onRefreshIdentity = onRefreshIdentity,
            onLinkUsername = onLinkUsername,
            busy = busy,
            message = message,
            showCode = showCode,
            code = code,
            users = users,
            after = after,
            selected = selected,
        )
    }

    val target = selected.value
    if (target != null) {
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                if (!target.admin) {
                    TextButton(onClick = {
                        selected.value = null
                        runAccountAction(scope, busy, message) {
                            // If the ban throws, the reload is skipped and the error message is
                            // shown instead.
                            sync.setBanned(userId, target.id, true)
                            loadAccounts(sync, userId, users, after)
                        }
                    }) { MaxText("Заблокировать", color = MyMaxColors.accentBright) }
                }
            },
            dismissButton = { TextButton(onClick = { selected.value = null }) { MaxText("Закрыть") } },
            title = {
                val name = target.username?.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: target.id.take(8)
                Text(name)
            },
            text = {
                Column {
                    BadgeStore.cloudBadges.forEach { badge ->
                        val granted = badge.id in target.badgeIds
                        TextButton(onClick = {
                            selected.value = null
                            runAccountAction(scope, busy, message) {
                                // Each button toggles one badge: it revokes the badge if the user
                                // already has it and grants it otherwise.
                                if (granted) sync.setBadge(userId, target.id, badge.id, grant = false)
                                else sync.setBadge(userId, target.id, badge.id, grant = true)
                                // Cursor 0 replaces the list with the first page, so pages loaded
                                // earlier are dropped.
                                loadAccounts(sync, userId, users, after, cursor = 0)
                                onRefreshIdentity()
                            }
                        }) {
                            MaxText("${if (granted) "Отозвать" else "Выдать"}: ${badge.title}")
                        }
                    }
                }
            },
        )
    }
}

internal suspend fun loadAccounts(
    sync: ProfileSyncClient,
    userId: Long,
    users: MutableState<List<MyMaxIdentity>>,
    after: MutableState<Long?>,
    cursor: Long = 0,
) {
    val result = sync.adminUsers(userId, cursor)
    // Later pages are appended and duplicates are dropped by id, keeping the earlier entry: [a, b]
    // plus a page of [b, c] gives [a, b, c].
    users.value = if (cursor == 0L) result.users else (users.value + result.users).distinctBy { it.id }
    after.value = result.next
}

internal fun runAccountAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // A tap while another action runs is ignored, though its dialog has already closed.
    if (busy.value) return
    busy.value = true
    message.value = null
    scope.launch {
        try {
            block()
        } catch (error: Exception) {
            // Plain cancellation is rethrown so the coroutine stops, while a timeout falls through
            // and is reported like any other failure.
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            // Errors that are not ProfileSyncException have no status and get the generic server
            // message.
            message.value = when ((error as? ProfileSyncException)?.status) {
                409 -> "Имя уже занято или код администратора уже использован."
                403 -> "Нет доступа. Проверь код или статус аккаунта."
                else -> "Не удалось связаться с сервером MyMAX."
            }
        } finally {
            // Runs on success, failure and cancellation, so the screen never stays locked.
            busy.value = false
        }
    }
}
