/*
 * Lays out the MyMAX accounts screen from the state that MyMaxAccountsScreen owns: a top bar with
 * the back action, the username and verification form (AccountsItemContent), the last action
 * message and, in moderation mode, the loaded users. Tapping a user selects it, which opens the
 * screen's user dialog; "more" loads the page after the stored cursor.
 */
package ru.obvato.nativeapp.ui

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
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.obvato.nativeapp.BackButton
import ru.obvato.nativeapp.protocol.BadgeStore
import ru.obvato.nativeapp.protocol.MyMaxIdentity
import ru.obvato.nativeapp.protocol.ProfileSyncClient

/**
 * Holds no state of its own. Every MutableState belongs to the caller and is read and written here
 * directly: the form edits username, code, showCode, busy and message, a row tap sets selected,
 * and "more" passes users and after to loadAccounts.
 */
@Composable
internal fun MyMaxAccountsContent(
    onBack: () -> Unit,
    moderation: Boolean,
    username: MutableState<String>,
    validName: Boolean,
    identity: MyMaxIdentity?,
    scope: CoroutineScope,
    sync: ProfileSyncClient,
    userId: Long,
    normalized: String,
    onRefreshIdentity: () -> Unit,
    onLinkUsername: suspend (String) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    showCode: MutableState<Boolean>,
    code: MutableState<String>,
    users: MutableState<List<MyMaxIdentity>>,
    after: MutableState<Long?>,
    selected: MutableState<MyMaxIdentity?>,
) {
    // The top bar sits outside the LazyColumn, so it stays in place while the list below scrolls.
    Column(modifier = Modifier.fillMaxSize()) {
        Surface(Modifier.fillMaxWidth(), color = MyMaxColors.surface) {
            // statusBarsPadding is applied inside the Surface, so the surface colour runs under
            // the status bar while the back button and title sit below it.
            Row(Modifier.statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { BackButton() }
                Text(uiText("Имя пользователя MyMAX"), color = MyMaxColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The form gets normalized as clean and validName as valid. It shares busy and
                    // message with this screen, so a message it sets appears in the item below it.
                    AccountsItemContent(
                        username = username,
                        valid = validName,
                        identity = identity,
                        scope = scope,
                        sync = sync,
                        userId = userId,
                        clean = normalized,
                        onRefreshIdentity = onRefreshIdentity,
                        onLinkUsername = onLinkUsername,
                        busy = busy,
                        message = message,
                        showCode = showCode,
                        code = code,
                    )
                }
            }
            // This item exists only while message is non-null. Its text goes through uiText like
            // the fixed labels and is always drawn in the danger colour, whatever it says.
            message.value?.let { text ->
                item { Text(uiText(text), color = MyMaxColors.danger, fontSize = 13.sp) }
            }
            // When moderation is false, the header, the user rows and the "more" button are all
            // left out, even if users and after still hold values.
            if (moderation) {
                item {
                    Text(uiText("Пользователи MyMAX"), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                // Rows are keyed by user id so each row keeps its state when the list grows.
                // LazyColumn requires these keys to be unique, so the loaded list must not hold
                // the same id twice.
                items(users.value, { it.id }) { user ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().clickable { selected.value = user },
                        shape = RoundedCornerShape(16.dp),
                        color = MyMaxColors.surface,
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Same label as the user dialog's title: "@username", or the start of the id.
                            val name = user.username.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: user.id.take(8)
                            // weight(1f, fill = false) lets a long name shrink and end in an
                            // ellipsis to leave room for the badges and the ban mark. A short name
                            // does not push them to the row's end.
                            Text(name, modifier = Modifier.weight(1f, fill = false), color = MyMaxColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Only cloud badges whose id is in user.badgeIds are shown, in the
                            // order of BadgeStore.cloudBadges, not the order of badgeIds.
                            BadgeMarks(BadgeStore.cloudBadges.filter { it.id in user.badgeIds })
                            if (user.banned) Text(uiText("Заблокирован"), color = MyMaxColors.danger, fontSize = 13.sp)
                        }
                    }
                }
                // after holds the cursor for the next page, and null hides the button. The click
                // captures next as it was at composition.
                after.value?.let { next ->
                    item {
                        // The load runs through runAccountAction with busy and message, so a
                        // failure can surface in the message item. The button is disabled while
                        // busy.value is true.
                        TextButton(onClick = { runAccountAction(scope, busy, message) { loadAccounts(sync, userId, users, after, next) } }, enabled = !busy.value) {
                            Text(uiText("Показать ещё"), color = MyMaxColors.accentBright)
                        }
                    }
                }
            }
        }
    }
}
