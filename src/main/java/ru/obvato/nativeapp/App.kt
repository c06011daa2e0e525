/*
 * The root of the app that MainActivity starts: it creates the app's parts once (storage, the http
 * client, MaxClient at its server setting, the stores of protocol/, the audio player, the profile
 * sync client) and shows, inside MyMaxTheme with the saved settings, quick setup on the first run,
 * then the sign-in steps, then the tabs and the open chat. Back steps out of a chat or a tab
 * through onBackTrap; a private chat on screen is reported through onSecure.
 */
package ru.obvato.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.AuthStep
import ru.obvato.nativeapp.protocol.BadgeStore
import ru.obvato.nativeapp.protocol.ChatPrivacyStore
import ru.obvato.nativeapp.protocol.MainTab
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxClient
import ru.obvato.nativeapp.protocol.PinEngine
import ru.obvato.nativeapp.protocol.PrivacyAction
import ru.obvato.nativeapp.protocol.ProfileAppearanceStore
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.protocol.setWallpaper
import ru.obvato.nativeapp.ui.AboutControls
import ru.obvato.nativeapp.ui.AccountManagerScreen
import ru.obvato.nativeapp.ui.AppearanceSettings
import ru.obvato.nativeapp.ui.ChatInfoScreen
import ru.obvato.nativeapp.ui.ChatListScreen
import ru.obvato.nativeapp.ui.ChatScreen
import ru.obvato.nativeapp.ui.ContactsScreen
import ru.obvato.nativeapp.ui.CreateChatDialog
import ru.obvato.nativeapp.ui.DeletedArchiveScreen
import ru.obvato.nativeapp.ui.LeaveChatDialog
import ru.obvato.nativeapp.ui.LoginScreen
import ru.obvato.nativeapp.ui.MainNavigationBar
import ru.obvato.nativeapp.ui.MyMaxColors
import ru.obvato.nativeapp.ui.MyMaxTheme
import ru.obvato.nativeapp.ui.PrivacyControls
import ru.obvato.nativeapp.ui.PrivateChatsDialog
import ru.obvato.nativeapp.ui.ProfileEditData
import ru.obvato.nativeapp.ui.ProfileEditDialog
import ru.obvato.nativeapp.ui.QuickSetupScreen
import ru.obvato.nativeapp.ui.SettingsCategory
import ru.obvato.nativeapp.ui.SettingsHome
import ru.obvato.nativeapp.ui.SettingsPage
import ru.obvato.nativeapp.ui.SettingsSheet
import ru.obvato.nativeapp.ui.pageMotion
import ru.obvato.nativeapp.ui.rememberChatAppearance
import ru.obvato.nativeapp.ui.uiText

/**
 * The two callback parameters take a flag plus an action: onBackTrap gets whether back is handled
 * here and the step to run, and onSecure gets whether a protected chat is on screen and a way to
 * close it.
 */
@Composable
fun App(
    initialChatId: Long?,
    versionCode: Int,
    pinEngine: PinEngine,
    onSecure: (Boolean, () -> Unit) -> Unit,
    backButton: @Composable () -> Unit,
    requestNotificationPermission: () -> Unit,
    onBackTrap: (Boolean, () -> Unit) -> Unit,
) {
    // Each remember below has no key, so the object is built on the first composition and kept for
    // as long as App stays composed. The one storage is shared by MaxClient, the three stores and
    // profileSync, and App also reads the setup flag from it directly.
    val storage = remember { createStorage() }
    val http = remember { createPlatformHttpClient() }
    // MaxClient runs over the same storage and http client that the stores and profileSync use.
    val client = remember { MaxClient(storage, http) }
    val privacy = remember { ChatPrivacyStore(storage) }
    val badgeStore = remember { BadgeStore(storage) }
    val appearanceStore = remember { ProfileAppearanceStore(storage) }
    val audio = remember { createAudioPlayer() }
    // profileSync uses the same http client as MaxClient, so both go through one client.
    val profileSync = remember { ProfileSyncClient(http, storage, profileSyncUrl()) }
    val scope = rememberCoroutineScope()
    // The key is the remembered client, which never changes, so connect runs once when App enters
    // composition. Leaving composition disconnects the client and stops any audio that is still
    // playing.
    DisposableEffect(client) {
        client.connect()
        onDispose { client.disconnect(); audio.stop() }
    }
    // Each collectAsState below recomposes App whenever its flow emits, so the theme, the screen
    // choice and the back handler always follow the latest client and store values.
    val settings by client.settings.collectAsState()
    val status by client.connectionStatus.collectAsState()
    val step by client.authStep.collectAsState()
    val me by client.currentUser.collectAsState()
    val chats by client.chats.collectAsState()
    val messages by client.messagesByChat.collectAsState()
    val typing by client.typing.collectAsState()
    val error by client.actionError.collectAsState()
    val privacyState by privacy.state.collectAsState()
    val privacyPrompt by privacy.prompt.collectAsState()
    val deletedArchive by client.deletedArchive.collectAsState()
    val badgeState by badgeStore.state.collectAsState()
    // Read from storage once. Quick setup writes both the stored flag and this state, so the next
    // launch starts at sign-in or the tabs.
    var setupDone by remember { mutableStateOf(storage.getBoolean(SETUP_DONE_KEY, false)) }
    // openChatId, focusMessageId and tab use rememberSaveable, so they come back when the activity
    // is recreated. The overlays, dialogs and busy flags below use plain remember and are reset
    // then.
    var openChatId by rememberSaveable { mutableStateOf<Long?>(null) }
    var focusMessageId by rememberSaveable { mutableStateOf<Long?>(null) }
    var tab by rememberSaveable { mutableStateOf(MainTab.CHATS) }
    var overlay by remember { mutableStateOf<Overlay?>(null) }
    var sheetOpen by remember { mutableStateOf(false) }
    var switchingAccount by remember { mutableStateOf(false) }
    // Tri-state: null keeps CreateChatDialog closed, false shows it idle, and true marks a
    // createChat call in flight (the dialog's busy flag).
    var creatingChat by remember { mutableStateOf<Boolean?>(null) }
    var leavingChat by remember { mutableStateOf<MaxChat?>(null) }
    var editingChat by remember { mutableStateOf<MaxChat?>(null) }
    // A single flag serves the chat info screen's older-history load. It is reset after the load
    // whether the load succeeds or fails.
    var loadingOlder by remember { mutableStateOf(false) }
    val users by client.users.collectAsState()
    val accounts by client.savedAccounts.collectAsState()
    val playingUrl by audio.playingUrl.collectAsState()
    // Remembered once, so the chat info screen receives the same function object on every
    // recomposition.
    val loadMembers = remember { LoadChatMembers(client) }
    // The owner's appearance, identity and sharing state, rebuilt whenever the signed-in account
    // id changes.
    val profile = rememberProfileParts(profileSync, appearanceStore, me)
    val signedIn = step == AuthStep.Authenticated

    /** A protected chat opens only through the PIN. */
    fun openChat(chatId: Long, messageId: Long?) {
        // Reads privacy.state.value rather than the collected privacyState, so calls from
        // coroutines (the launch effect, the dialogs) see the current protection set. A protected
        // chat only starts a PIN request here, and the requested message id is dropped;
        // PrivateChatsDialog sets openChatId once the PIN is accepted.
        if (privacy.state.value.protects(chatId)) privacy.request(PrivacyAction.OPEN, chatId) else { openChatId = chatId; focusMessageId = messageId }
    }
    // Runs again on every account switch and also with null on sign-out, so the privacy store
    // always follows the signed-in account.
    LaunchedEffect(me?.id) { privacy.select(me?.id) }
    // Waits for the account, so that its private chats are known before the chat opens.
    LaunchedEffect(initialChatId) {
        // Without a chat id from the launch there is nothing to open.
        val chatId = initialChatId ?: return@LaunchedEffect
        // Suspends until a signed-in user emits and selects that account first. Without this step,
        // openChat could check protection against no account yet and open a private chat without
        // the PIN.
        privacy.select(client.currentUser.first { it != null }?.id)
        openChat(chatId, null)
        // The notification for the chat being opened is removed, whether the chat opens at once or
        // waits for the PIN.
        cancelNotification(chatId)
    }
    // Each time the hidden set changes, every chat id in it has its notification cancelled.
    LaunchedEffect(privacyState.hidden) { privacyState.hidden.forEach(::cancelNotification) }
    // Keyed on signedIn only, so the tab reset and the permission request happen once per sign-in.
    // settings.notificationsEnabled is read at that moment, and a later toggle does not run this
    // again.
    LaunchedEffect(signedIn) {
        if (signedIn) tab = MainTab.CHATS
        if (signedIn && settings.notificationsEnabled) requestNotificationPermission()
    }
    // Also runs on the first composition, so the platform setting matches the saved value from the
    // start.
    LaunchedEffect(settings.backgroundService) { setBackgroundServiceEnabled(settings.backgroundService) }
    // A message from someone else while the app is in the background, in a chat that is neither
    // muted nor private, is shown as a notification.
    LaunchedEffect(client) {
        // Runs for as long as App is composed. It reads client.settings.value and
        // privacy.state.value on each message, not the collected snapshots, so a change takes
        // effect on the next message. A message for a chat not yet in the list is dropped. A blank
        // text falls back to the attachment summary, or to an empty body.
        client.incoming.collect { message ->
            val chat = client.chats.value.firstOrNull { it.id == message.chatId } ?: return@collect
            if (!isAppForeground() && client.settings.value.notificationsEnabled && !chat.isMuted && !privacy.state.value.protects(chat.id)) {
                showIncomingNotification(chat.id, chat.title, message.text.ifBlank { message.attachSummary.orEmpty() })
            }
        }
    }
    // The first matching case wins: an open overlay, then an open chat, then a tab other than
    // chats, then any sign-in step past phone input. Example: chat info opened over a chat closes
    // on the first back, and the chat on the second. Null means App does not take back, and the
    // platform handles it.
    val back: (() -> Unit)? = when {
        overlay != null -> { { overlay = null } }
        openChatId != null -> { { openChatId = null; focusMessageId = null } }
        signedIn && tab != MainTab.CHATS -> { { tab = MainTab.CHATS } }
        step !is AuthStep.PhoneInput && !signedIn -> client::cancelLogin
        else -> null
    }
    // The handler captures this composition's back. A new handler is therefore registered whenever
    // any state that chooses back changes; step also covers signing in and out.
    LaunchedEffect(back != null, overlay, openChatId, tab, step) { onBackTrap(back != null) { back?.invoke() } }
    // False when no chat is open, and true only while the open chat is protected.
    val secured = openChatId?.let(privacyState::protects) == true
    // Called on every change of secured. The action closes the chat only if it was secured when
    // registered.
    LaunchedEffect(secured) { onSecure(secured) { if (secured) openChatId = null } }

    // Every theme input comes from settings, so a settings update restyles the whole app at once.
    MyMaxTheme(
        settings.themePreset, settings.accentPreset, settings.customAccentHex, settings.language, settings.reduceMotion,
        settings.interfaceAppearance.navigation.glass, settings.interfaceAppearance.avatarShape,
    ) {
        Box(Modifier.fillMaxSize().background(MyMaxColors.background)) {
            // The first matching case wins: quick setup comes even before sign-in, and an overlay
            // comes before the open chat. An overlay therefore covers a chat without closing it,
            // and back returns to that chat.
            when {
                // The language callback updates settings at once, so the setup screen re-renders
                // in the chosen language before setup is saved.
                !setupDone -> QuickSetupScreen(settings, settings.language, { language -> client.updateSettings { it.copy(language = language) } }) { choice ->
                    client.updateSettings {
                        // copy keeps every setting the setup screen does not offer. Within
                        // interfaceAppearance only chatListLayout is replaced.
                        it.copy(
                            reduceMotion = choice.reduceMotion, ghostMode = choice.ghostMode, notificationsEnabled = choice.notifications,
                            batterySaver = choice.batterySaver, chatDensity = choice.chatDensity,
                            interfaceAppearance = it.interfaceAppearance.copy(chatListLayout = choice.chatListLayout),
                        )
                    }
                    // Stored before the state flips, so the flag is saved by the time the tabs
                    // appear.
                    storage.putBoolean(SETUP_DONE_KEY, true)
                    setupDone = true
                }
                // LoginScreen draws whichever AuthStep the client is at. Each callback forwards
                // one sign-in action to the client.
                !signedIn -> LoginScreen(
                    step, status, error, { client.requestCode(it) }, { client.submitCaptcha(it) }, { client.submitCode(it) },
                    { client.submitPassword(it) }, { client.startQrLogin() }, client::cancelLogin,
                )
                // page is a stable copy of overlay, so the branches can smart-cast it to its
                // subtype.
                overlay != null -> when (val page = overlay) {
                    is Overlay.ChatInfo -> chats.firstOrNull { it.id == page.chatId }?.let { chat ->
                        val peer = chat.peerId ?: 0L
                        // When this gives null, the appearance falls back to the locally stored
                        // one for the peer.
                        val remote = rememberChatAppearance(profileSync, client, peer, accounts.any { it.userId == peer }, chat, chats, messages)
                        // Load failures are swallowed by runCatching and loadingOlder is cleared
                        // afterwards. The empty playingUrl maps to null ("nothing playing").
                        // Jumping to a message closes the overlay and sets openChatId and
                        // focusMessageId directly. File and video links are resolved in scope; on
                        // failure nothing opens.
                        ChatInfoScreen(
                            chat, messages[chat.id].orEmpty(), users, remote?.appearance ?: appearanceStore.get(chat.peerId),
                            remote?.identity?.username, badgeState.forUser(chat.peerId), settings.reduceMotion, loadingOlder,
                            { scope.launch { loadingOlder = true; runCatching { client.loadOlderHistory(chat.id) }; loadingOlder = false } },
                            playingUrl.ifEmpty { null }, audio::togglePlay, { id -> overlay = null; openChatId = chat.id; focusMessageId = id },
                            { loadMembers(it) }, { overlay = null }, { client.setChatMuted(chat.id, !chat.isMuted) },
                            { client.setChatPinned(chat.id, !chat.isPinned) }, { client.markRead(chat.id) }, { leavingChat = chat }, { editingChat = chat },
                            { mid, fid -> scope.launch { runCatching { client.fileUrl(chat.id, mid, fid) }.getOrNull()?.let(::openExternalUrl) } },
                            { mid, vid, token, done -> scope.launch { runCatching { client.videoUrl(chat.id, mid, vid, token) }.getOrNull()?.let(done) } },
                            { overlay = Overlay.UserProfile(it) },
                        )
                    }
                    is Overlay.UserProfile, Overlay.ProfileAppearance, Overlay.BadgeManager, is Overlay.PublicProfiles, Overlay.MyMaxAccounts ->
                        ProfileOverlay(page, client, profileSync, appearanceStore, badgeStore, badgeState, profile, settings.reduceMotion, { overlay = it }) { id ->
                            overlay = null; openChat(id, null)
                        }
                    // AppearanceSettings can move on to the owner's profile appearance page, which
                    // ProfileOverlay draws.
                    Overlay.Appearance -> AppearanceSettings(settings, backButton, client::updateSettings, { overlay = Overlay.ProfileAppearance }) { overlay = null }
                    // The chats shortcut opens the settings sheet. Managing private chats goes
                    // through a PIN request with no chat id.
                    Overlay.Privacy -> SettingsPage("Приватность", backButton, { overlay = null }) {
                        PrivacyControls(settings, client::updateSettings, { sheetOpen = true }) { privacy.request(PrivacyAction.MANAGE) }
                    }
                    Overlay.About -> SettingsPage("О приложении", backButton, { overlay = null }) { AboutControls(versionCode, settings.language) }
                    // switchAccount suspends, and switchingAccount shows progress meanwhile.
                    // Afterwards the overlay closes and the chats tab is selected. Adding an
                    // account first leaves the overlay and resets the tab, then calls addAccount.
                    Overlay.Accounts -> AccountManagerScreen(
                        accounts, settings.language, error, switchingAccount, { overlay = null },
                        { id -> scope.launch { switchingAccount = true; client.switchAccount(id); switchingAccount = false; overlay = null; tab = MainTab.CHATS } },
                        { overlay = null; tab = MainTab.CHATS; client.addAccount() }, client::forgetAccount,
                    )
                    // The list comes from the client's deleted archive, and clearing it goes
                    // straight to the client.
                    Overlay.DeletedArchive -> DeletedArchiveScreen(deletedArchive, { overlay = null }, client::clearDeletedArchive)
                    null -> {}
                }
                // The open chat is looked up in the current chat list on each composition.
                openChatId != null -> {
                    val chat = chats.firstOrNull { it.id == openChatId }
                    // While the chat list doesn't yet contain openChatId (for example, right after
                    // a launch from a notification), a loading text shows instead of the chat.
                    if (chat == null) Text(uiText("Загрузка чатов..."), color = MyMaxColors.textSecondary)
                    else ChatScreen(
                        chat, messages[chat.id].orEmpty(), chats, client, settings, badgeState, typing[chat.id], focusMessageId, audio,
                        { me?.id?.let { runCatching { profileSync.shareMessage(it) }.getOrNull() } },
                        { openChatId = null; focusMessageId = null }, { overlay = Overlay.ChatInfo(chat.id) },
                    )
                }
                else -> Column(Modifier.fillMaxSize()) {
                    // Hidden private chats are filtered out here. The list and the unread badge
                    // both use this result, so hidden chats are never counted.
                    val listed = privacyState.visible(chats)
                    // pageMotion gets the tab's ordinal, so switching tabs can animate between
                    // positions.
                    Box(Modifier.weight(1f).pageMotion(tab.ordinal, settings)) {
                        when (tab) {
                            // Every category except CHATS opens an overlay; CHATS opens the
                            // settings sheet instead.
                            MainTab.SETTINGS -> SettingsHome(settings, client::updateSettings) { category ->
                                when (category) {
                                    SettingsCategory.APPEARANCE -> overlay = Overlay.Appearance
                                    SettingsCategory.ACCOUNT -> overlay = Overlay.Accounts
                                    SettingsCategory.CHATS -> sheetOpen = true
                                    SettingsCategory.PRIVACY -> overlay = Overlay.Privacy
                                    SettingsCategory.STORAGE -> overlay = Overlay.DeletedArchive
                                    SettingsCategory.ABOUT -> overlay = Overlay.About
                                }
                            }
                            // ProfileTab opens its pages by setting the overlay that
                            // ProfileOverlay then draws.
                            MainTab.PROFILE -> ProfileTab(client, profileSync, profile, badgeState, settings.reduceMotion) { overlay = it }
                            // The signed-in user is excluded, and the rest are sorted by display
                            // name; tapping a contact opens their profile overlay.
                            MainTab.CONTACTS -> ContactsScreen(users.values.filter { it.id != me?.id }.sortedBy { it.displayName }) { overlay = Overlay.UserProfile(it) }
                            // Search results are the second element of the pair from
                            // client.search. Both open callbacks go through openChat, so the PIN
                            // rule holds. A protected chat's privacy action manages it, and any
                            // other chat asks to hide it. Leaving from the list calls the client
                            // without LeaveChatDialog. Create starts the dialog idle (false).
                            MainTab.CHATS -> ChatListScreen(
                                listed, privacyState.locked, messages, settings,
                                { query -> client.search(query).second },
                                { openChat(it, null) }, ::openChat,
                                { client.setChatPinned(it.id, !it.isPinned) }, { client.setChatMuted(it.id, !it.isMuted) },
                                { privacy.request(if (privacyState.protects(it.id)) PrivacyAction.MANAGE else PrivacyAction.HIDE, it.id) }, { client.leaveChat(it.id) }, { creatingChat = false },
                                { privacy.request(PrivacyAction.MANAGE) },
                            )
                        }
                    }
                    // The badge counts visible chats that have unread messages, not messages:
                    // three chats with 5, 1 and 0 unread give 2.
                    MainNavigationBar(settings, tab, listed.count { it.unreadCount > 0 }) { tab = it }
                }
            }
            // Drawn after the main content inside the Box, so the sheet lies over whichever screen
            // is showing. Clearing the wallpaper deletes the saved file first, then clears its
            // path and video flag. Logout and the archive link close the sheet before they act.
            if (sheetOpen) SettingsSheet(
                me, settings, deletedArchive.size,
                { on -> client.updateSettings { it.copy(ghostMode = on) } },
                { on -> client.updateSettings { it.copy(antiDelete = on) } },
                { on -> client.updateSettings { it.copy(showEditHistory = on) } },
                { preset -> client.updateSettings { it.copy(themePreset = preset) } },
                { file -> scope.launch { setWallpaper(file, client) } },
                { clearSavedWallpaper(settings.wallpaperPath); client.updateSettings { it.copy(wallpaperPath = null, wallpaperIsVideo = false) } },
                { dim -> client.updateSettings { it.copy(wallpaperDim = dim) } },
                { sheetOpen = false; overlay = Overlay.DeletedArchive }, { sheetOpen = false; client.logout() }, { sheetOpen = false },
            )
            // busy is the current non-null value of creatingChat. Dismissing also clears the
            // client's action error, so the next opening starts without one.
            creatingChat?.let { busy ->
                CreateChatDialog(users, me?.id, settings.language, error, busy, { creatingChat = null; client.clearActionError() }) { title, isChannel, ids ->
                    creatingChat = true
                    // On success the new chat opens directly, without a focus message. On failure
                    // the dialog returns to idle and the error goes into the client's action
                    // error, which the dialog shows through error.
                    scope.launch {
                        runCatching { client.createChat(title, isChannel, ids) }
                            .onSuccess { creatingChat = null; openChatId = it; focusMessageId = null }
                            .onFailure { creatingChat = false; client._actionError.value = it.message }
                    }
                }
            }
            // Leaving also closes any overlay and the open chat, since either may be showing the
            // chat that is gone.
            leavingChat?.let { chat ->
                LeaveChatDialog(chat, { leavingChat = null }) { client.leaveChat(chat.id); leavingChat = null; overlay = null; openChatId = null }
            }
            // The chat type "CHANNEL" picks the channel title, and any other type the group title.
            // The dialog's second and fourth values are ignored, because editChat takes only title
            // and description. The dialog closes without waiting for a result.
            editingChat?.let { chat ->
                ProfileEditDialog(uiText(if (chat.type == "CHANNEL") "Редактировать канал" else "Редактировать группу"), { editingChat = null },
                    { ProfileEditData(chat.title, null, chat.description.orEmpty(), chat.avatarUrl) }) { title, _, description, _ ->
                    client.editChat(chat.id, title, description)
                    editingChat = null
                }
            }
            // The dialog gets the pending prompt, the store, the PIN engine and the chats. A chat
            // id it hands back becomes the open chat, with no focus message.
            privacyPrompt?.let { PrivateChatsDialog(it, privacy, pinEngine, chats) { id -> openChatId = id; focusMessageId = null } }
        }
    }
}

/** A screen shown over the tabs and the open chat; back closes it. */
internal sealed interface Overlay {
    /**
     * The chat is looked up by id on every composition. If the chat is no longer listed, the
     * overlay draws nothing until back closes it.
     */
    data class ChatInfo(val chatId: Long) : Overlay
    data object DeletedArchive : Overlay
    data object Appearance : Overlay
    data object Privacy : Overlay
    data object About : Overlay
    /**
     * Drawn by AccountManagerScreen for the client's saved accounts, unlike MyMaxAccounts, which
     * ProfileOverlay draws.
     */
    data object Accounts : Overlay
    /**
     * Shown by ProfileOverlay, as are ProfileAppearance, BadgeManager, PublicProfiles and
     * MyMaxAccounts.
     */
    data class UserProfile(val userId: Long) : Overlay
    data object ProfileAppearance : Overlay
    data object BadgeManager : Overlay
    /**
     * null shows the catalogue list, and a value shows that entry. Back from an entry returns to
     * the list, and back from the list returns to the appearance page.
     */
    data class PublicProfiles(val selected: String? = null) : Overlay
    data object MyMaxAccounts : Overlay
}

/** Set once quick setup has been saved; quick setup shows until then. */
private const val SETUP_DONE_KEY = "mymax_quick_setup_done"
