/*
 * Builds the profile tab as a stateless Compose screen: the caller passes in the user, connection
 * status, counters, badges and appearance settings, and gets every user action back through
 * callbacks. A fixed top bar sits above a scrolling column that holds the header, copyable
 * identifiers, the bio, the status, three stat cards, the archive entry, the admin-only badge
 * manager and logout. Nothing is stored here, so each change to a parameter simply recomposes the
 * screen with the new values.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.ConnectionStatus
import ru.obvato.nativeapp.protocol.MaxBadge
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.ProfileAppearance

/**
 * Optional inputs hide their sections instead of showing placeholders: a null user drops the edit
 * button and the MAX ID, and a null or blank username or description drops that line.
 */
@Composable
fun ProfileScreen(
    currentUser: MaxUser?,
    connectionStatus: ConnectionStatus,
    chatsCount: Int,
    contactsCount: Int,
    archivedCount: Int,
    badges: List<MaxBadge>,
    username: String?,
    profileAppearance: ProfileAppearance,
    reduceMotion: Boolean,
    description: String?,
    onEditProfile: () -> Unit,
    onOpenAppearance: () -> Unit,
    isAdmin: Boolean,
    onOpenDeletedArchive: () -> Unit,
    onOpenBadgeManager: () -> Unit,
    onLogout: () -> Unit
) {
    // The outer column does not scroll, so the top bar stays pinned while only the inner column
    // below it scrolls.
    Column(modifier = Modifier
        .fillMaxSize()
        .background(MyMaxColors.background)
    ) {
        // ── Top bar ──────────────────────────────────────────────────────
        Surface(modifier = Modifier.fillMaxWidth(), color = MyMaxColors.surface) {
            // Because statusBarsPadding comes before height, the 56dp applies inside the inset, so
            // the bar is the status-bar height plus 56dp tall rather than 56dp in total.
            Row(
                modifier = Modifier
                    .glassPanel()
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f makes the title take all free width, which pushes the appearance
                // button to the trailing edge.
                Text(
                    uiText("Профиль"),
                    modifier = Modifier.weight(1f),
                    color = MyMaxColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // The only way out to the appearance settings from this screen; the emoji label
                // also goes through uiText like the other strings.
                TextButton(onClick = onOpenAppearance) {
                    Text(
                        uiText("🎨"),
                        fontSize = 20.sp
                    )
                }
            }
        }

        // fillMaxSize here takes whatever height is left under the top bar, and verticalScroll
        // lets the content run past the bottom on small screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The header gets the nullable user as is, so it must handle the case where no user is
            // loaded yet.
            ProfileHeader(
                user = currentUser,
                badges = badges,
                appearance = profileAppearance,
                reduceMotion = reduceMotion
            )

            // ── Username @MAX (tap to copy) ──────────────────────────────────
            username?.takeIf { it.isNotBlank() }?.let { un ->
                ProfileCopyButton(
                    text = "@$un",
                    copyValue = "@$un"
                )
            }

            // ── User's own bio ───────────────────────────────────────────────
            description?.takeIf { it.isNotBlank() }?.let { desc ->
                Text(
                    desc,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
                    color = MyMaxColors.textSecondary
                )
            }

            // Editing needs a loaded user, so the button is omitted while currentUser is null.
            if (currentUser != null) {
                TextButton(onClick = onEditProfile) {
                    Text(uiText("Редактировать профиль"), color = MyMaxColors.accentBright, fontWeight = FontWeight.Medium)
                }
            }

            // The horizontal padding of 18dp applies to every section from the MAX ID down, so the
            // cards and the logout button line up at the same width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── MAX ID (tap to copy) ─────────────────────────────────────
                currentUser?.id?.let { uid ->
                    ProfileCopyButton(
                        text      = "MAX ID · $uid",
                        copyValue = uid.toString()
                    )
                }

                // This when is used as an expression and has no else branch, so it must cover
                // every status; a new status needs a label here before the code compiles.
                // CONNECTING and HANDSHAKING share one label, so the user sees no difference
                // between those two steps.
                val statusLabel = when (connectionStatus) {
                    ConnectionStatus.READY         -> uiText("В сети")
                    ConnectionStatus.CONNECTING,
                    ConnectionStatus.HANDSHAKING   -> uiText("Подключение...")
                    ConnectionStatus.DISCONNECTED  -> uiText("Офлайн")
                }
                // Only READY gets the success colour; every other status, including the connecting
                // ones, uses the secondary text colour.
                Text(
                    statusLabel,
                    color = if (connectionStatus == ConnectionStatus.READY) MyMaxColors.success else MyMaxColors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                // Each Spacer sets the vertical gap between sections in the inner column, which
                // has no spacedBy of its own.
                Spacer(Modifier.height(22.dp))
                // All three cards get weight 1f, so they split the row into equal widths whatever
                // the length of their digits. The counts are plain string templates with no
                // grouping, so 1500 shows as "1500".
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Labels are passed through uiText, while the numbers are shown raw.
                    StatCard(
                        uiText("Чаты"),
                        "$chatsCount",
                        Modifier.weight(1f)
                    )
                    StatCard(
                        uiText("Контакты"),
                        "$contactsCount",
                        Modifier.weight(1f)
                    )
                    StatCard(
                        uiText("Архив"),
                        "$archivedCount",
                        Modifier.weight(1f)
                    )
                }

                Spacer(Modifier.height(18.dp))
                // The clickable modifier on the Surface makes the whole card the tap target, not
                // just its text.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenDeletedArchive),
                    shape = RoundedCornerShape(14.dp),
                    color = MyMaxColors.surface
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(uiText("Архив удалённых сообщений"), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        // The same archivedCount feeds both this row and the Archive stat card, so
                        // the two always show the same number.
                        Text("$archivedCount", color = MyMaxColors.accentBright, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                // The badge manager entry is only composed for admins; for everyone else the space
                // and the spacer above it disappear.
                if (isAdmin) {
                    Spacer(Modifier.height(10.dp))
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenBadgeManager),
                        shape = RoundedCornerShape(16.dp),
                        color = MyMaxColors.surface
                    ) {
                        // Title and subtitle are stacked with a 4dp gap inside 14dp padding,
                        // unlike the single-row layout of the archive card.
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text(
                                text = uiText("Управление бейджами"),
                                color = MyMaxColors.textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = uiText("Создание, редактирование и назначение значков"),
                                color = MyMaxColors.textSecondary,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                // The larger 24dp gap sets the logout button apart from the navigation cards above
                // it.
                Spacer(Modifier.height(24.dp))

                // The container uses the danger colour at 18% alpha while the label uses it at
                // full strength, giving a tinted button with readable text. Tapping it calls
                // onLogout directly, with no confirmation step here.
                Button(
                    onClick = onLogout,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MyMaxColors.danger.copy(alpha = 0.18f)
                    )
                ) {
                    Text(uiText("Выйти из аккаунта"), color = MyMaxColors.danger, fontWeight = FontWeight.SemiBold)
                }

            }
        }
    }
}

/**
 * The caller's modifier goes to the Surface, so the weight set in the row applies to the card
 * itself. Inside, the value is shown above its label.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = MyMaxColors.surface
    ) {
        Column(
            modifier = Modifier.padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The value is drawn larger and bolder than the label so the number stands out from
            // its caption.
            Text(value, color = MyMaxColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(label, color = MyMaxColors.textSecondary, fontSize = 12.sp)
        }
    }
}
