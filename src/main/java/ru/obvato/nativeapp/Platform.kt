/*
 * The common side of the platform functions; Platform_android.kt holds the actual ones.
 */
package ru.obvato.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.ktor.client.HttpClient
import ru.obvato.nativeapp.protocol.SetupDevice

expect fun currentTimeMillis(): Long
expect fun randomUuid(): String
expect fun formatTimeHHmm(epochMs: Long): String
expect fun formatChatDate(epochMs: Long): String
/**
 * App builds one client and shares it between MaxClient and ProfileSyncClient.
 */
expect fun createPlatformHttpClient(): HttpClient
/**
 * App builds one storage and passes it to the client and every store.
 */
expect fun createStorage(): KeyValueStorage
/**
 * App stops the player when it leaves composition; an empty playingUrl means nothing plays.
 */
expect fun createAudioPlayer(): PlatformAudioPlayer
/**
 * Checked before each incoming notification; one shows only while this returns false.
 */
expect fun isAppForeground(): Boolean
expect fun showIncomingNotification(chatId: Long, title: String, body: String)
/**
 * Keyed by chat id: App cancels it when a chat opens from launch and for every hidden chat.
 */
expect fun cancelNotification(chatId: Long)
expect fun openExternalUrl(url: String)
expect fun shareText(text: String)
/**
 * App calls it on start and on each change of settings.backgroundService.
 */
expect fun setBackgroundServiceEnabled(enabled: Boolean)
expect fun platformTimezone(): String
expect fun platformOsVersion(): String
expect fun platformScreenSpec(): String
expect fun quickSetupDevice(): SetupDevice
/**
 * Returns the saved path, or null; App passes a stored path to clearSavedWallpaper when the
 * wallpaper is removed.
 */
expect fun savePickedWallpaper(file: PickedFile): String?
expect fun clearSavedWallpaper(path: String?)
expect fun saveProfileBanner(file: PickedFile): String?
expect fun clearProfileBanner(path: String?)
expect fun saveBadgeIcon(file: PickedFile): String?
expect fun clearBadgeIcon(path: String?)
/**
 * The base address given to ProfileSyncClient.
 */
expect fun profileSyncUrl(): String
/**
 * Suspends; returns a uri string or null, and archivedMediaExists and removeArchivedMedia take
 * that uri.
 */
expect suspend fun saveArchivedMedia(ownerId: Long, bytes: ByteArray, video: Boolean): String?
expect fun archivedMediaExists(uri: String): Boolean
expect fun removeArchivedMedia(uri: String)
expect suspend fun readProfileBanner(path: String): ByteArray?

@Composable
expect fun rememberFilePicker(
    maxBytes: Int? = null,
    onReadError: () -> Unit = {},
    onPicked: (PickedFile) -> Unit,
): (String) -> Unit

@Composable
expect fun rememberVoiceRecorder(onRecorded: (PickedFile) -> Unit): VoiceRecorderState

@Composable
expect fun ProfileVideoPoster(path: String, modifier: Modifier = Modifier)

@Composable
expect fun LocalBadgeIcon(path: String?, symbol: String, modifier: Modifier = Modifier)

@Composable
expect fun ChatWallpaperBackground(path: String, isVideo: Boolean, modifier: Modifier = Modifier)

@Composable
expect fun QrCodeView(data: String, modifier: Modifier = Modifier)

@Composable
expect fun CaptchaWebView(captchaUrl: String, onToken: (String) -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier)

@Composable
expect fun PlatformVideoPlayer(url: String, modifier: Modifier = Modifier)
