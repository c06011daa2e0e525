/*
 * Joins the profile screens of ui/ to App: the profile tab (ProfileScreen with ProfileEditDialog),
 * another user's profile, the owner's appearance page with the MyMAX sharing parts, the badge
 * manager, the public profiles catalogue and the MyMAX accounts screen. App keeps only which page
 * is open (an Overlay); the owner's appearance, MyMAX identity and sharing state are held by
 * rememberProfileParts for as long as the account is signed in.
 */
package ru.obvato.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.BadgeStore
import ru.obvato.nativeapp.protocol.BadgeStoreState
import ru.obvato.nativeapp.protocol.MaxApiException
import ru.obvato.nativeapp.protocol.MaxClient
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.MyMaxIdentity
import ru.obvato.nativeapp.protocol.ProfileAppearance
import ru.obvato.nativeapp.protocol.ProfileAppearanceStore
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.ui.BadgeManagerScreen
import ru.obvato.nativeapp.ui.DiscussionScreen
import ru.obvato.nativeapp.ui.MyMaxAccountsScreen
import ru.obvato.nativeapp.ui.MyMaxColors
import ru.obvato.nativeapp.ui.ProfileAppearanceControls
import ru.obvato.nativeapp.ui.ProfileEditDialog
import ru.obvato.nativeapp.ui.ProfileHeader
import ru.obvato.nativeapp.ui.ProfileScreen
import ru.obvato.nativeapp.ui.ProfileSharing
import ru.obvato.nativeapp.ui.PublicProfilesScreen
import ru.obvato.nativeapp.ui.SettingsSwitchRow
import ru.obvato.nativeapp.ui.UserProfileScreen
import ru.obvato.nativeapp.ui.rememberChatAppearance
import ru.obvato.nativeapp.ui.rememberProfileSharing
import ru.obvato.nativeapp.ui.uiText

/** The owner's profile state shared by the profile tab and its pages. */
internal class ProfileParts(
    val appearance: MutableState<ProfileAppearance>,
    val identity: MutableState<MyMaxIdentity?>,
    val sharing: ProfileSharing?,
)

/**
 * The remembered states are keyed by the account id. Switching accounts reloads the appearance
 * from the store and drops the identity until it loads again. Signed out, sharing is null.
 */
@Composable
internal fun rememberProfileParts(profileSync: ProfileSyncClient, store: ProfileAppearanceStore, me: MaxUser?): ProfileParts {
    /**
     * When signed out this reads store.get(null).
     */
    val appearance = remember(me?.id) { mutableStateOf(store.get(me?.id)) }
    val identity = remember(me?.id) { mutableStateOf<MyMaxIdentity?>(null) }
    /**
     * A change of account id cancels the previous load before starting a new one. With no user,
     * identity is set to null.
     */
    LaunchedEffect(me?.id) { identity.value = me?.id?.let { identityOf(profileSync, it) } }
    /**
     * Rebuilt on every composition with the current appearance, so sharing always sees the latest
     * edits.
     */
    val sharing = me?.let { rememberProfileSharing(profileSync, it.id, it.displayName, appearance.value) }
    return ProfileParts(appearance, identity, sharing)
}

/** The MyMAX identity of the account, or null when there is none or the server can't be reached. */
private suspend fun identityOf(profileSync: ProfileSyncClient, userId: Long): MyMaxIdentity? = try {
    // Every failure becomes null. A CancellationException is rethrown so a cancelled effect stops,
    // but TimeoutCancellationException, its subclass, counts as an ordinary failure.
    profileSync.myIdentity(userId)
} catch (cause: Exception) {
    if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
    null
}

/** The profile tab: ProfileScreen, and ProfileEditDialog while editing. Admins get the badge manager. */
@Composable
internal fun ProfileTab(
    client: MaxClient,
    profileSync: ProfileSyncClient,
    parts: ProfileParts,
    badgeState: BadgeStoreState,
    reduceMotion: Boolean,
    onOpen: (Overlay) -> Unit,
) {
    val me by client.currentUser.collectAsState()
    val status by client.connectionStatus.collectAsState()
    val chats by client.chats.collectAsState()
    val users by client.users.collectAsState()
    val archived by client.deletedArchive.collectAsState()
    var editing by remember { mutableStateOf(false) }
    val identity = parts.identity.value
    // The contacts count leaves out the owner's id. isAdmin is true only when an identity has
    // loaded and says admin; null gives false.
    ProfileScreen(
        me, status, chats.size, users.keys.count { it != me?.id }, archived.size, badgeState.forUser(me?.id), identity?.username,
        parts.appearance.value, reduceMotion, me?.description,
        onEditProfile = { editing = true },
        onOpenAppearance = { onOpen(Overlay.ProfileAppearance) },
        isAdmin = identity?.admin == true,
        onOpenDeletedArchive = { onOpen(Overlay.DeletedArchive) },
        onOpenBadgeManager = { onOpen(Overlay.BadgeManager) },
        onLogout = { client.logout() },
    )
    // A local copy lets the smart cast to non-null work, which the delegated property me does not
    // allow.
    val owner = me
    if (editing && owner != null) {
        // Shown only while editing with a signed-in user. Closing the dialog resets editing, and
        // the dialog itself loads its initial data through loadProfileEditData.
        ProfileEditDialog(uiText("Редактировать профиль"), { editing = false }, { loadProfileEditData(client, owner.id, profileSync) }) { first, last, description, photo ->
            // The dialog gives an untouched description as "" and edits it without the linked
            // profile line, which goes back at the end of the new text.
            val current = client.loadMyProfile(owner.id).description.orEmpty()
            val text = if (description.isEmpty()) current else profileSync.linkDescription(description, profileSync.profileIdInDescription(current))
            // The first and last names are trimmed; the description and the photo are sent as they
            // stand.
            client.updateProfile(first.trim(), last.trim(), text, photo)
        }
    }
}

/** The profile pages that open over the tabs. */
@Composable
internal fun ProfileOverlay(
    page: Overlay,
    client: MaxClient,
    profileSync: ProfileSyncClient,
    appearanceStore: ProfileAppearanceStore,
    badgeStore: BadgeStore,
    badgeState: BadgeStoreState,
    parts: ProfileParts,
    reduceMotion: Boolean,
    onOpen: (Overlay?) -> Unit,
    onOpenChat: (Long) -> Unit,
) {
    val me by client.currentUser.collectAsState()
    // Used for the identity refresh on the MyMAX accounts page.
    val scope = rememberCoroutineScope()
    // Overlays that App draws itself fall to else and draw nothing here.
    when (page) {
        is Overlay.UserProfile -> UserProfilePage(client, profileSync, appearanceStore, page.userId, badgeState, reduceMotion, { onOpen(null) }, onOpenChat)
        Overlay.ProfileAppearance -> ProfileAppearancePage(client, profileSync, appearanceStore, parts, badgeState, reduceMotion, onOpen)
        Overlay.BadgeManager -> {
            val users by client.users.collectAsState()
            // The badge manager sees the signed-in user and every known user; back closes the
            // overlay.
            BadgeManagerScreen(badgeStore, badgeState, me, users) { onOpen(null) }
        }
        is Overlay.PublicProfiles -> PublicProfilesScreen(profileSync, page.selected, reduceMotion, { onOpen(Overlay.PublicProfiles(it)) }) {
            onOpen(if (page.selected != null) Overlay.PublicProfiles() else Overlay.ProfileAppearance)
        }
        // Nothing is drawn while signed out. A refresh that fails replaces the identity with null,
        // since identityOf returns null on failure.
        Overlay.MyMaxAccounts -> me?.let { owner ->
            MyMaxAccountsScreen(
                profileSync, owner.id, parts.identity.value?.admin == true, parts.identity.value,
                onRefreshIdentity = { scope.launch { parts.identity.value = identityOf(profileSync, owner.id) } },
                onLinkUsername = { updateLinkedDescription(true, profileSync, owner.id, client, parts.identity) },
                onBack = { onOpen(Overlay.ProfileAppearance) },
            )
        }
        else -> Unit
    }
}

/** Another user's profile; "write" opens the dialog with them, creating it when there is none. */
@Composable
private fun UserProfilePage(
    client: MaxClient,
    profileSync: ProfileSyncClient,
    appearanceStore: ProfileAppearanceStore,
    userId: Long,
    badgeState: BadgeStoreState,
    reduceMotion: Boolean,
    onBack: () -> Unit,
    onOpenChat: (Long) -> Unit,
) {
    val me by client.currentUser.collectAsState()
    val users by client.users.collectAsState()
    val chats by client.chats.collectAsState()
    val messages by client.messagesByChat.collectAsState()
    val saved by client.savedAccounts.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed by userId, so opening another profile clears an old error.
    var messageError by remember(userId) { mutableStateOf<String?>(null) }
    // The fallback text is resolved here, during composition, so the coroutine below only reads a
    // String.
    val failed = uiText("Не удалось создать чат")
    // Failures are ignored. users[userId] stays null until the user is known, and the spinner
    // shows until then.
    LaunchedEffect(userId) { runCatching { client.loadUser(userId) } }
    val shared = rememberChatAppearance(profileSync, client, userId, saved.any { it.userId == userId }, null, chats, messages)
    val user = users[userId]
    // Nothing else is composed until the user appears in the client's users map.
    if (user == null) {
        Box(Modifier.fillMaxSize().background(MyMaxColors.background), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // canMessage is false on the owner's own profile. The trailing lambda is the "write" action.
    UserProfileScreen(
        user, badgeState.forUser(userId), shared?.identity?.username, shared?.appearance ?: appearanceStore.get(userId), reduceMotion,
        canMessage = userId != me?.id, messageError = messageError, onBack = onBack,
    ) {
        // A previous error is cleared before each attempt.
        messageError = null
        scope.launch {
            try {
                // The chat id returned by createChat goes to onOpenChat; from App that is
                // openChat, so the PIN rule still holds.
                onOpenChat(client.createChat(title = "", isChannel = false, participantIds = listOf(userId)))
            } catch (cause: Exception) {
                // Same rule as identityOf: real cancellation propagates, and a timeout is reported
                // like any other failure.
                if (cause is CancellationException && cause !is TimeoutCancellationException) throw cause
                // Only a MaxApiException with a message shows that message; any other failure, or
                // a null message, shows the fallback text.
                messageError = (cause as? MaxApiException)?.message ?: failed
            }
        }
    }
}

/**
 * The owner's appearance page from the profile's 🎨 button: the header as others see it, the
 * appearance controls, copying from another saved account, and the MyMAX parts: sharing in the
 * catalogue with its name, the sync panel, the catalogue itself, the MyMAX username and MyMAX Plus.
 */
@Composable
private fun ProfileAppearancePage(
    client: MaxClient,
    profileSync: ProfileSyncClient,
    store: ProfileAppearanceStore,
    parts: ProfileParts,
    badgeState: BadgeStoreState,
    reduceMotion: Boolean,
    onOpen: (Overlay?) -> Unit,
) {
    val me by client.currentUser.collectAsState()
    // Kept as a State rather than a delegated value, because TransferAppearanceSection receives
    // the State itself.
    val savedAccounts = client.savedAccounts.collectAsState()
    // While set, the MyMAX Plus checkout screen is drawn over the page.
    var checkout by remember { mutableStateOf(false) }
    // Null while signed out, which hides the catalogue block and reaches ProfileSyncSection as
    // null.
    val sharing = parts.sharing
    Column(Modifier.fillMaxSize().background(MyMaxColors.background)) {
        Surface(Modifier.fillMaxWidth(), color = MyMaxColors.surface) {
            Row(Modifier.statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onOpen(null) }) { BackButton() }
                Text(uiText("Оформление"), color = MyMaxColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(uiText("Предпросмотр профиля"), color = MyMaxColors.textSecondary, fontSize = 13.sp)
            ProfileHeader(me, badgeState.forUser(me?.id), parts.appearance.value, reduceMotion, compact = true)
            ProfileAppearanceControls(me?.id, store, parts.appearance)
            TransferAppearanceSection(me?.id, store, parts.appearance, savedAccounts)
            // The catalogue block appears only when sharing exists and reports itself available.
            if (sharing != null && sharing.available) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MyMaxColors.surface) {
                    Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text(uiText("Публичный профиль MyMAX"), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // A null enabled shows as off.
                        SettingsSwitchRow(
                            uiText("Показывать в каталоге MyMAX"),
                            uiText("Имя, баннер и цвет ника будут видны в открытом каталоге. Изменения загружаются автоматически."),
                            sharing.enabled == true,
                        ) { sharing.setVisible(it) }
                        OutlinedTextField(
                            value = sharing.name,
                            onValueChange = { sharing.rename(it.take(40)) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text(uiText("Имя в каталоге")) },
                        )
                    }
                }
            }
            ProfileSyncSection(sharing, me, me?.id, parts.identity, profileSync, client)
            EntryRow(uiText("Профили MyMAX"), null) { onOpen(Overlay.PublicProfiles()) }
            // The subtitle appears only for a non-blank username, shown as "@" plus the name.
            EntryRow(uiText("Имя пользователя MyMAX"), parts.identity.value?.username?.takeIf { it.isNotBlank() }?.let { "@$it" }) { onOpen(Overlay.MyMaxAccounts) }
            EntryRow("MyMAX Plus", uiText("Разовая покупка · навсегда")) { checkout = true }
        }
    }
    val owner = me
    if (checkout && owner != null) {
        // Composed after the Column, so the checkout lies over the page; closing it only resets
        // checkout.
        DiscussionScreen("MyMAX Plus", { profileSync.openPlusCheckout(owner.id) }, { checkout = false }, checkout = true)
    }
}

/**
 * The whole card is clickable, and a null subtitle draws the title alone.
 */
@Composable
private fun EntryRow(title: String, subtitle: String?, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(16.dp), color = MyMaxColors.surface) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Text(it, color = MyMaxColors.textSecondary, fontSize = 12.sp) }
        }
    }
}
