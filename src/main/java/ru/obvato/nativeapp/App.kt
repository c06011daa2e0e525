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
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.AuthStep
import ru.obvato.nativeapp.protocol.BadgeStore
import ru.obvato.nativeapp.protocol.ChatPrivacyStore
import ru.obvato.nativeapp.protocol.MainTab
import ru.obvato.nativeapp.protocol.MaxClient
import ru.obvato.nativeapp.protocol.PinEngine
import ru.obvato.nativeapp.protocol.ProfileSyncClient
import ru.obvato.nativeapp.protocol.setWallpaper
import ru.obvato.nativeapp.ui.ChatListScreen
import ru.obvato.nativeapp.ui.ChatScreen
import ru.obvato.nativeapp.ui.LoginScreen
import ru.obvato.nativeapp.ui.MyMaxColors
import ru.obvato.nativeapp.ui.MyMaxTheme
import ru.obvato.nativeapp.ui.QuickSetupScreen
import ru.obvato.nativeapp.ui.SettingsSheet
import ru.obvato.nativeapp.ui.uiText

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
    val storage = remember { createStorage() }
    val http = remember { createPlatformHttpClient() }
    val client = remember { MaxClient(storage, http) }
    val privacy = remember { ChatPrivacyStore(storage) }
    val badgeStore = remember { BadgeStore(storage) }
    val audio = remember { createAudioPlayer() }
    val profileSync = remember { ProfileSyncClient(http, storage, profileSyncUrl()) }
    val scope = rememberCoroutineScope()
    DisposableEffect(client) {
        client.connect()
        onDispose { client.disconnect(); audio.stop() }
    }
    val settings by client.settings.collectAsState()
    val status by client.connectionStatus.collectAsState()
    val step by client.authStep.collectAsState()
    val me by client.currentUser.collectAsState()
    val chats by client.chats.collectAsState()
    val messages by client.messagesByChat.collectAsState()
    val typing by client.typing.collectAsState()
    val error by client.actionError.collectAsState()
    val privacyState by privacy.state.collectAsState()
    val badgeState by badgeStore.state.collectAsState()
    var setupDone by remember { mutableStateOf(storage.getBoolean(SETUP_DONE_KEY, false)) }
    var openChatId by rememberSaveable { mutableStateOf<Long?>(null) }
    var focusMessageId by rememberSaveable { mutableStateOf<Long?>(null) }
    var tab by rememberSaveable { mutableStateOf(MainTab.CHATS) }
    val signedIn = step == AuthStep.Authenticated

    LaunchedEffect(initialChatId) {
        initialChatId?.let { openChatId = it; focusMessageId = null; cancelNotification(it) }
    }
    LaunchedEffect(me?.id) { privacy.select(me?.id) }
    LaunchedEffect(signedIn) { if (signedIn && settings.notificationsEnabled) requestNotificationPermission() }
    val back: (() -> Unit)? = when {
        openChatId != null -> { { openChatId = null; focusMessageId = null } }
        signedIn && tab != MainTab.CHATS -> { { tab = MainTab.CHATS } }
        step !is AuthStep.PhoneInput && !signedIn -> client::cancelLogin
        else -> null
    }
    LaunchedEffect(back != null, openChatId, tab, step) { onBackTrap(back != null) { back?.invoke() } }
    val secured = openChatId?.let(privacyState::protects) == true
    LaunchedEffect(secured) { onSecure(secured) { if (secured) openChatId = null } }

    MyMaxTheme(
        settings.themePreset, settings.accentPreset, settings.customAccentHex, settings.language, settings.reduceMotion,
        settings.interfaceAppearance.navigation.glass, settings.interfaceAppearance.avatarShape,
    ) {
        Box(Modifier.fillMaxSize().background(MyMaxColors.background)) {
            when {
                !setupDone -> QuickSetupScreen(settings, settings.language, { language -> client.updateSettings { it.copy(language = language) } }) { choice ->
                    client.updateSettings {
                        it.copy(
                            reduceMotion = choice.reduceMotion, ghostMode = choice.ghostMode, notificationsEnabled = choice.notifications,
                            batterySaver = choice.batterySaver, chatDensity = choice.chatDensity,
                            interfaceAppearance = it.interfaceAppearance.copy(chatListLayout = choice.chatListLayout),
                        )
                    }
                    storage.putBoolean(SETUP_DONE_KEY, true)
                    setupDone = true
                }
                !signedIn -> LoginScreen(
                    step, status, error, { client.requestCode(it) }, { client.submitCaptcha(it) }, { client.submitCode(it) },
                    { client.submitPassword(it) }, { client.startQrLogin() }, client::cancelLogin,
                )
                openChatId != null -> {
                    val chat = chats.firstOrNull { it.id == openChatId }
                    if (chat == null) Text(uiText("Загрузка чатов..."), color = MyMaxColors.textSecondary)
                    else ChatScreen(
                        chat, messages[chat.id].orEmpty(), chats, client, settings, badgeState, typing[chat.id], focusMessageId, audio,
                        { me?.id?.let { runCatching { profileSync.shareMessage(it) }.getOrNull() } },
                        { openChatId = null; focusMessageId = null }, { },
                    )
                }
                else -> Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f)) {
                        when (tab) {
                            MainTab.SETTINGS -> SettingsSheet(
                                me, settings, 0,
                                { on -> client.updateSettings { it.copy(ghostMode = on) } },
                                { on -> client.updateSettings { it.copy(antiDelete = on) } },
                                { on -> client.updateSettings { it.copy(showEditHistory = on) } },
                                { preset -> client.updateSettings { it.copy(themePreset = preset) } },
                                { file -> scope.launch { setWallpaper(file, client) } },
                                { clearSavedWallpaper(settings.wallpaperPath); client.updateSettings { it.copy(wallpaperPath = null, wallpaperIsVideo = false) } },
                                { dim -> client.updateSettings { it.copy(wallpaperDim = dim) } },
                                { }, { client.logout() }, { tab = MainTab.CHATS },
                            )
                            else -> ChatListScreen(
                                privacyState.visible(chats), messages, settings.interfaceAppearance, settings.ghostMode,
                                { query -> client.search(query).second },
                                { openChatId = it; focusMessageId = null },
                                { chatId, messageId -> openChatId = chatId; focusMessageId = messageId },
                                { client.setChatPinned(it.id, !it.isPinned) }, { client.setChatMuted(it.id, !it.isMuted) }, { }, { client.leaveChat(it.id) }, { },
                            )
                        }
                    }
                    Row(Modifier.fillMaxWidth().background(MyMaxColors.surface).navigationBarsPadding()) {
                        settings.interfaceAppearance.navigation.visible.filter { it == MainTab.CHATS || it == MainTab.SETTINGS }.forEach { item ->
                            TextButton({ tab = item }, Modifier.weight(1f)) {
                                Text(uiText(item.label), color = if (item == tab) MyMaxColors.accentBright else MyMaxColors.textSecondary)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Set once quick setup has been saved; quick setup shows until then. */
private const val SETUP_DONE_KEY = "mymax_quick_setup_done"
