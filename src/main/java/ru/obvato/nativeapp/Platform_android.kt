/*
 * Supplies the Android side of the app's expected platform functions: clock and date formatting,
 * the HTTP client, notifications, intents for links and sharing, a device probe, and storage under
 * the app's private files directory for wallpapers, banners, badges and archived media. Almost
 * every helper reads the process-wide appContext, so it must be assigned before any of them runs.
 * The composables wrap Android views and media APIs and tie their release to DisposableEffect or
 * surface callbacks. The voice recorder helpers share one-slot recorder and file arrays with the
 * composable that remembers them. Most failures end in a null result or a silent no-op rather than
 * an exception.
 */
package ru.obvato.nativeapp

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.VideoView
import android.widget.MediaController
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import coil3.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import ru.obvato.nativeapp.protocol.SetupDevice
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Read by every storage, notification, intent and file helper here; touching it before it is
 * assigned throws UninitializedPropertyAccessException. Set through setAppContext.
 */
private lateinit var appContext: Context

/**
 * Starts true and is only read here, through isAppForeground; whatever tracks the activity
 * lifecycle has to keep it current through setAppInForeground.
 */
private var appInForeground: Boolean = true

fun setAppContext(context: Context) { appContext = context }

fun getAppContext(): Context = appContext

fun setAppInForeground(foreground: Boolean) { appInForeground = foreground }

@Suppress("SpellCheckingInspection")
actual fun currentTimeMillis(): Long = System.currentTimeMillis()

@Suppress("SpellCheckingInspection")
actual fun randomUuid(): String = UUID.randomUUID().toString()

actual fun formatTimeHHmm(epochMs: Long): String {
    // Zero or negative timestamps mean "no time" and produce an empty string rather than a
    // formatted epoch.
    if (epochMs <= 0) return ""
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochMs))
}

actual fun formatChatDate(epochMs: Long): String {
    // Same-day is decided by comparing yyyyMMdd strings in the default time zone. A message from
    // earlier today shows as HH:mm, e.g. "14:05"; anything else shows day and month only. A
    // message from exactly one year ago therefore fails the same-day test, yet prints without a
    // year.
    if (epochMs <= 0) return ""
    val now = Date()
    val target = Date(epochMs)
    val sameDay = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    return if (sameDay.format(now) == sameDay.format(target)) {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(target)
    } else {
        SimpleDateFormat("dd.MM", Locale.getDefault()).format(target)
    }
}

@Suppress("SpellCheckingInspection")
actual fun createPlatformHttpClient(): HttpClient = HttpClient(OkHttp) {
    // A zero ping interval turns off the plugin's automatic ping frames, so keep-alive for sockets
    // depends on the server or on the caller.
    install(WebSockets) { pingIntervalMillis = 0 }
}

/**
 * Returns a fresh storage object on each call, all backed by the same appContext.
 */
actual fun createStorage(): KeyValueStorage = AndroidKeyValueStorage(appContext)

actual fun createAudioPlayer(): PlatformAudioPlayer = AndroidAudioPlayer()

actual fun isAppForeground(): Boolean = appInForeground

@SuppressLint("MissingPermission")
actual fun showIncomingNotification(chatId: Long, title: String, body: String) {
    try {
        // From API 33 the runtime notification permission is required; without it the function
        // returns quietly and posts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val soundEnabled = AndroidKeyValueStorage(appContext).getBoolean("mymax_notification_sound", true)
        // Two channel ids are used because a channel's sound cannot be changed once the channel
        // exists. Switching the sound setting therefore moves notifications to the other channel
        // instead of editing one.
        val channelId = if (soundEnabled) "mymax_messages_sound" else "mymax_messages_silent"
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every notification. Creating a channel whose id already exists does not reset
        // its sound or importance, so only the first call for each id shapes that channel.
        nm.createNotificationChannel(
            NotificationChannel(channelId, "Сообщения MyMAX", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(if (soundEnabled) sound else null,
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            }
        )
        val openIntent = Intent(appContext, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity, which then
            // receives the chat id through onNewIntent instead of a new instance being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("extra_chat_id", chatId)
        }
        // Using the chat's hash as request code gives each chat its own PendingIntent, so
        // FLAG_UPDATE_CURRENT refreshes that chat's extra without overwriting another chat's.
        val pi = PendingIntent.getActivity(appContext, chatId.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The same hash serves as notification id, so a new message replaces the chat's previous
        // notification and cancelNotification can remove it.
        NotificationManagerCompat.from(appContext).notify(chatId.hashCode(), notif)
    } catch (_: Throwable) { }
}

@Suppress("SpellCheckingInspection")
actual fun cancelNotification(chatId: Long) {
    try {
        NotificationManagerCompat.from(appContext).cancel(chatId.hashCode())
    } catch (_: Throwable) { }
}

@Suppress("SpellCheckingInspection")
actual fun openExternalUrl(url: String) {
    try {
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
    } catch (_: Throwable) { }
}

actual fun shareText(text: String) {
    try {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser is the intent actually started, so it needs its own NEW_TASK flag as well.
        appContext.startActivity(
            Intent.createChooser(shareIntent, "Пригласить в MAX").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Throwable) { }
}

actual fun setBackgroundServiceEnabled(enabled: Boolean) {
    try {
        val intent = Intent(appContext, MyMaxKeepAliveService::class.java)
        // Starting and stopping both go through the same explicit intent, so repeated calls with
        // the same flag only start or stop that one service.
        if (enabled) ContextCompat.startForegroundService(appContext, intent)
        else appContext.stopService(intent)
    } catch (_: Throwable) { }
}

actual fun platformTimezone(): String = TimeZone.getDefault().id

actual fun platformOsVersion(): String = "Android ${Build.VERSION.RELEASE}"

actual fun platformScreenSpec(): String {
    val dm = appContext.resources.displayMetrics
    // Height comes before width, and density is printed with one decimal in the US locale so the
    // separator is always a dot. For example, 2400x1080 at density 2.625 gives "2400x1080 2.6x".
    return "${dm.heightPixels}x${dm.widthPixels} ${String.format(Locale.US, "%.1f", dm.density)}x"
}

@Suppress("DEPRECATION")
actual fun quickSetupDevice(): SetupDevice {
    val activityManager = appContext.getSystemService(ActivityManager::class.java)
    val memory = ActivityManager.MemoryInfo().also { info -> activityManager?.getMemoryInfo(info) }
    // Counts as low-RAM if the system flags it, or if total memory is between 1 byte and 3 GiB
    // (3,221,225,472 bytes). A zero total, which is what remains when no ActivityManager was
    // available, does not count.
    val isLowRam = activityManager?.isLowRamDevice == true ||
        memory.totalMem in 1L..3L * 1024L * 1024L * 1024L
    val powerManager = appContext.getSystemService(PowerManager::class.java)
    return SetupDevice(
        isLowRam,
        powerManager?.isPowerSaveMode == true,
        !ValueAnimator.areAnimatorsEnabled(),
        appContext.resources.configuration.screenWidthDp
    )
}

@Suppress("SpellCheckingInspection")
actual fun savePickedWallpaper(file: PickedFile): String? = try {
    // Every earlier wallpaper is deleted first, so at most one saved wallpaper file exists at a
    // time.
    val directory = File(appContext.filesDir, "wallpapers").apply { if (!exists()) mkdirs() }
    directory.listFiles()?.forEach { runCatching { it.delete() } }
    // The extension comes from the picked name, lowercased, reduced to letters and digits and
    // capped at 8 characters. "Photo.JPEG" gives "jpeg". A name without a dot gives "", which
    // falls back to "mp4" for video MIME types and "jpg" otherwise.
    val ext = file.name.substringAfterLast('.', "")
        .lowercase().filter(Char::isLetterOrDigit).take(8)
        .ifBlank { if (file.mimeType.startsWith("video/")) "mp4" else "jpg" }
    val target = File(directory, "wall_${System.currentTimeMillis()}.$ext")
    target.writeBytes(file.bytes)
    // The absolute path is the value callers store; any exception along the way yields null
    // instead.
    target.absolutePath
} catch (_: Throwable) {
    null
}

@Suppress("SpellCheckingInspection")
actual fun clearSavedWallpaper(path: String?) {
    // The given path is deleted wherever it points, and then the whole wallpapers directory is
    // emptied.
    if (!path.isNullOrBlank()) runCatching { File(path).delete() }
    runCatching { File(appContext.filesDir, "wallpapers").listFiles()?.forEach(File::delete) }
}

@Suppress("SpellCheckingInspection")
actual fun saveProfileBanner(file: PickedFile): String? = try {
    // A failed require throws IllegalArgumentException, which the catch turns into null. Only
    // images or videos of 1 to 30,000,000 bytes are accepted.
    require(file.mimeType.startsWith("image/") || file.mimeType.startsWith("video/"))
    require(file.bytes.size in 1..30_000_000)
    val directory = File(appContext.filesDir, "profile_banners").apply { if (!exists()) mkdirs() }
    val ext = file.name.substringAfterLast('.', "")
        .lowercase().filter(Char::isLetterOrDigit).take(8)
        .ifBlank { if (file.mimeType.startsWith("video/")) "mp4" else "jpg" }
    // A random UUID name lets several banners coexist, unlike the single wallpaper slot.
    val target = File(directory, "banner_${UUID.randomUUID()}.$ext")
    target.writeBytes(file.bytes)
    target.absolutePath
} catch (_: Throwable) {
    null
}

@Suppress("SpellCheckingInspection")
actual fun clearProfileBanner(path: String?) {
    if (path.isNullOrBlank()) return
    runCatching {
        // Canonical paths resolve ".." segments and symlinks, so only a file sitting directly
        // inside profile_banners is deleted. Paths elsewhere, or nested deeper, are silently
        // ignored.
        val directory = File(appContext.filesDir, "profile_banners").canonicalFile
        val target = File(path).canonicalFile
        if (target.parentFile == directory) target.delete()
    }
}

@Suppress("SpellCheckingInspection")
actual fun saveBadgeIcon(file: PickedFile): String? = try {
    require(file.mimeType.startsWith("image/"))
    require(file.bytes.size in 1..2_000_000)
    val directory = File(appContext.filesDir, "badges").apply { if (!exists()) mkdirs() }
    // Same name-based extension rule as banners. The fallback here is the MIME subtype instead:
    // "image/webp" gives "webp", and "png" is used only when the MIME type has no slash.
    val extension = file.name.substringAfterLast('.', "")
        .lowercase().filter(Char::isLetterOrDigit).take(8)
        .ifBlank { file.mimeType.substringAfter('/', "png").take(8) }
    val target = File(directory, "badge_${UUID.randomUUID()}.$extension")
    target.writeBytes(file.bytes)
    target.absolutePath
} catch (_: Throwable) {
    null
}

@Suppress("SpellCheckingInspection")
actual fun clearBadgeIcon(path: String?) {
    if (path.isNullOrBlank()) return
    runCatching {
        val directory = File(appContext.filesDir, "badges").canonicalFile
        val target = File(path).canonicalFile
        // Deletes only files directly inside the badges directory, following the same
        // canonical-path test as clearProfileBanner.
        if (target.parentFile == directory) target.delete()
    }
}

/** The profile sync server: the stored setting, else the build's one. */
actual fun profileSyncUrl(): String = createStorage().getString(PROFILE_SYNC_URL_KEY) ?: BuildConfig.MYMAX_PROFILE_SYNC_URL

/** Storage key of the profile sync server setting, so a run can point it elsewhere. */
const val PROFILE_SYNC_URL_KEY = "mymax_profile_sync_url"

@Suppress("SpellCheckingInspection")
actual suspend fun saveArchivedMedia(ownerId: Long, bytes: ByteArray, video: Boolean): String? =
    withContext(Dispatchers.IO) {
        // One global lock serializes all archive writes, so the quota scan and the eviction below
        // cannot interleave with another save and miscount the space used.
        synchronized(archiveMediaLock) {
            runCatching {
                require(ownerId > 0 && bytes.isNotEmpty())
                val directory = File(appContext.filesDir, "deleted_media/$ownerId").apply { mkdirs() }
                // Each owner directory has a 180,000,000-byte budget. Oldest files by modification
                // time are deleted until the new bytes fit. Example: 170 MB used and 15 MB
                // incoming is 185 MB, over budget; deleting an 8 MB oldest file leaves 162 + 15 =
                // 177 MB, which fits, and the remaining files are skipped.
                var used = directory.listFiles().orEmpty().filter(File::isFile).sumOf(File::length)
                directory.listFiles().orEmpty().filter(File::isFile).sortedBy(File::lastModified)
                    .forEach { file ->
                        if (used + bytes.size <= 180_000_000L) return@forEach
                        val length = file.length()
                        if (file.delete()) used -= length
                    }
                // Still over budget after eviction means the incoming data alone exceeds the
                // quota, so nothing is written and null is returned.
                if (used + bytes.size > 180_000_000L) return@runCatching null
                val extension = if (video) "mp4" else "image"
                val target = File(directory, "${UUID.randomUUID()}.$extension")
                try {
                    target.writeBytes(bytes)
                    Uri.fromFile(target).toString()
                } catch (error: Exception) {
                    // A partly written file is removed before rethrowing, and runCatching turns
                    // the error into a null result.
                    target.delete()
                    throw error
                }
            }.getOrNull()
        }
    }

@Suppress("SpellCheckingInspection")
private fun archivedMediaFile(uri: String): File? = runCatching {
    val parsed = Uri.parse(uri)
    if (parsed.scheme != "file") return@runCatching null
    val root = File(appContext.filesDir, "deleted_media").canonicalFile
    val file = File(parsed.path ?: return@runCatching null).canonicalFile
    if (file.parentFile?.parentFile != root) null else file
}.getOrNull()

/**
 * False for any URI that fails the location check as well as for missing files.
 */
actual fun archivedMediaExists(uri: String): Boolean = archivedMediaFile(uri)?.isFile == true

actual fun removeArchivedMedia(uri: String) {
    archivedMediaFile(uri)?.delete()
}

@Suppress("SpellCheckingInspection")
actual suspend fun readProfileBanner(path: String): ByteArray? = withContext(Dispatchers.IO) {
    runCatching {
        val directory = File(appContext.filesDir, "profile_banners").canonicalFile
        val file = File(path).canonicalFile
        if (file.parentFile != directory || !file.isFile) return@runCatching null
        val length = file.length()
        if (length !in 1..30_000_000L) return@runCatching null
        file.readBytes()
    }.getOrNull()
}

@Suppress("SpellCheckingInspection")
private fun generateQrBitmap(data: String, sizePx: Int): Bitmap? = runCatching {
    val hints = mapOf(
        EncodeHintType.MARGIN to 1,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    // Pixels are filled row by row (index y * size + x), black where the matrix bit is set and
    // white elsewhere. They are pushed in a single setPixels call rather than one call per pixel.
    val pixels = IntArray(sizePx * sizePx)
    for (y in 0 until sizePx) {
        val offset = y * sizePx
        for (x in 0 until sizePx) {
            pixels[offset + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    bmp.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx)
    bmp
}.getOrNull()

@Suppress("DEPRECATION")
private fun releaseRecorder(
    recorderRef: Array<MediaRecorder?>, outputFileRef: Array<File?>,
    isRecording: MutableState<Boolean>, deleteFile: Boolean,
) {
    // stop() throws if the recorder never started or captured nothing. Each step is wrapped
    // separately so that release() and the resets below still run.
    runCatching { recorderRef[0]?.stop() }
    runCatching { recorderRef[0]?.release() }
    recorderRef[0] = null
    // With deleteFile false the output file is kept, because stopAndEmit still needs to read it.
    if (deleteFile) {
        runCatching { outputFileRef[0]?.delete() }
        outputFileRef[0] = null
    }
    isRecording.value = false
}

@Suppress("DEPRECATION")
private fun startRecording(
    recorderRef: Array<MediaRecorder?>, outputFileRef: Array<File?>,
    isRecording: MutableState<Boolean>,
) {
    // Any previous recorder is torn down and its file deleted first, so only one recording exists
    // at a time.
    releaseRecorder(recorderRef, outputFileRef, isRecording, true)
    runCatching {
        val outFile = File(appContext.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // The context-taking constructor exists only from API 31; older devices use the deprecated
        // no-argument one.
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(appContext) else MediaRecorder()
        // MediaRecorder requires this order: source, then output format, then encoder and its
        // parameters, then output file, then prepare and start. Reordering makes the calls throw.
        // The result is AAC at 64 kbps and 44.1 kHz in an MPEG-4 file in the cache directory.
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setAudioEncodingBitRate(64000)
        mr.setAudioSamplingRate(44100)
        mr.setOutputFile(outFile.absolutePath)
        mr.prepare(); mr.start()
        // The shared references and the recording flag are set only after start succeeds; any
        // failure before that releases the recorder and deletes the partial file.
        recorderRef[0] = mr; outputFileRef[0] = outFile; isRecording.value = true
    }.onFailure { releaseRecorder(recorderRef, outputFileRef, isRecording, true) }
}

private fun stopAndEmit(
    outputFileRef: Array<File?>, onRecorded: (PickedFile) -> Unit,
    recorderRef: Array<MediaRecorder?>, isRecording: MutableState<Boolean>,
) {
    // The file reference is read before release, which keeps the file, and is cleared afterwards
    // so later cleanup cannot delete it twice.
    val file = outputFileRef[0]
    releaseRecorder(recorderRef, outputFileRef, isRecording, false)
    outputFileRef[0] = null
    if (file != null && file.exists()) {
        val bytes = runCatching { file.readBytes() }.getOrNull()
        runCatching { file.delete() }
        // The temporary file is always deleted. Its bytes reach onRecorded only if it read back
        // successfully and holds more than 256 bytes, so near-empty recordings are dropped.
        if (bytes != null && bytes.size > 256) onRecorded(PickedFile("voice.m4a", "audio/mp4", bytes))
    }
}

// ---------------------------------------------------------------------------
// Captcha WebView
// ---------------------------------------------------------------------------

@SuppressLint("SetJavaScriptEnabled")
private class CaptchaJsBridge(
    private val mainHandler: Handler,
    private val onToken: (String) -> Unit,
    private val onClose: () -> Unit,
) {
    /**
     * Shared across bridge calls so that a token is delivered at most once and a close arriving
     * after a token is ignored.
     */
    private val delivered = AtomicBoolean(false)

    @android.webkit.JavascriptInterface
    @Suppress("UNUSED")
    fun onToken(token: String?) {
        // WebView calls bridge methods on a background thread, so the compare-and-set decides the
        // single winner there and the callback is posted to the main thread. Blank tokens are
        // ignored without using up the one delivery.
        if (token.isNullOrBlank() || !delivered.compareAndSet(false, true)) return
        mainHandler.post { onToken.invoke(token) }
    }

    @android.webkit.JavascriptInterface
    @Suppress("UNUSED")
    fun onClose() {
        // Close is not latched, so it can be posted several times before a token arrives.
        if (delivered.get()) return
        mainHandler.post { onClose.invoke() }
    }
}

/**
 * A single lock object for all owners' archive directories, used by saveArchivedMedia.
 */
private val archiveMediaLock = Any()


@Composable
@Suppress("SpellCheckingInspection")
actual fun rememberFilePicker(
    maxBytes: Int?,
    onReadError: () -> Unit,
    onPicked: (PickedFile) -> Unit,
): (String) -> Unit {
    val scope = rememberCoroutineScope()
    // Null means the user cancelled, and neither callback runs in that case.
    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // Read the picked document off the main thread, respecting the optional size limit
            val picked = withContext(Dispatchers.IO) {
                runCatching {
                    val resolver = appContext.contentResolver
                    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
                    // The whole document is read into memory before the optional limit is checked;
                    // too large, unreadable or missing content all end in onReadError.
                    if (maxBytes != null && bytes.size > maxBytes) return@runCatching null
                    // Only the part after the last slash is kept, so a segment such as
                    // "primary:Download/a.pdf" becomes "a.pdf". An unknown type falls back to
                    // application/octet-stream.
                    val name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
                    PickedFile(name, resolver.getType(uri) ?: "application/octet-stream", bytes)
                }.getOrNull()
            }
            if (picked != null) onPicked(picked) else onReadError()
        }
    }
    // Keyed on the launcher, so callers get the same lambda across recompositions.
    return remember(openDocument) {
        { mimeTypes: String ->
            openDocument.launch(
                if (mimeTypes.isNotBlank() && mimeTypes != "*/*") {
                    if (mimeTypes.contains(",")) {
                        mimeTypes.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()
                    } else {
                        arrayOf(mimeTypes)
                    }
                } else {
                    arrayOf("*/*")
                }
            )
        }
    }
}

@Composable
@Suppress("SpellCheckingInspection")
actual fun ProfileVideoPoster(path: String, modifier: Modifier) {
    // Keyed on path, so a new path restarts extraction while the old result stays shown until it
    // completes.
    val frame by produceState<Bitmap?>(null, path) {
        value = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                // https paths are streamed by the retriever with no extra headers. Anything else
                // must be an existing local file, otherwise the result is null.
                if (path.startsWith("https://")) {
                    retriever.setDataSource(path, emptyMap())
                } else {
                    val file = File(path)
                    if (!file.isFile) return@withContext null
                    retriever.setDataSource(file.absolutePath)
                }
                // Takes the sync frame nearest the start and copies it to an immutable ARGB_8888
                // bitmap, so it no longer depends on the retriever. The finally block releases the
                // retriever on every path, including the early return.
                retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?.copy(Bitmap.Config.ARGB_8888, false)
            } catch (_: Throwable) {
                null
            } finally {
                runCatching { retriever.release() }
            }
        }
    }
    // Nothing is drawn until a frame exists, or at all if extraction failed.
    frame?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
@Suppress("SpellCheckingInspection")
actual fun LocalBadgeIcon(path: String?, symbol: String, modifier: Modifier) {
    // An image is shown only for a path that names an existing regular file; otherwise the symbol
    // is drawn in a tinted circle.
    val file = path?.let(::File)?.takeIf(File::isFile)
    if (file != null) {
        coil3.compose.AsyncImage(
            model = file,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(
            modifier.clip(CircleShape).background(Color(0xFF315574)),
            contentAlignment = Alignment.Center,
        ) { Text(symbol, color = Color.White) }
    }
}

@Composable
@Suppress("SpellCheckingInspection")
actual fun ChatWallpaperBackground(path: String, isVideo: Boolean, modifier: Modifier) {
    if (!isVideo) {
        // Images load through Coil from either the https URL string or a local File.
        val model = if (path.startsWith("https://")) path else File(path)
        coil3.compose.AsyncImage(model, null, modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
        // The player lives in a one-slot array, remembered per path, so the surface callbacks and
        // the dispose effect share it.
        val mediaPlayerRef = remember(path) { arrayOfNulls<MediaPlayer>(1) }
        // Disposal releases the player even if the surface callbacks never ran.
        DisposableEffect(path) { onDispose { runCatching { mediaPlayerRef[0]?.release() } } }
        // Keyed on the path, so a new path builds a new TextureView whose listener plays it.
        key(path) {
            AndroidView(
                factory = { ctx ->
                    TextureView(ctx).apply {
                        isOpaque = false; outlineProvider = ViewOutlineProvider.BOUNDS; clipToOutline = true
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(st: android.graphics.SurfaceTexture, w: Int, h: Int) {
                                // The player is created only once the TextureView has a surface. It
                                // loops with volume 0 and starts right after a synchronous prepare. If
                                // creation fails the slot stays null and nothing plays.
                                mediaPlayerRef[0] = runCatching {
                                    MediaPlayer().apply {
                                        setSurface(Surface(st)); isLooping = true; setVolume(0f, 0f)
                                        setDataSource(ctx, Uri.parse(path)); prepare(); start()
                                    }
                                }.getOrNull()
                            }
                            override fun onSurfaceTextureSizeChanged(st: android.graphics.SurfaceTexture, w: Int, h: Int) {}
                            override fun onSurfaceTextureDestroyed(st: android.graphics.SurfaceTexture): Boolean {
                                // Returning true lets the TextureView release its SurfaceTexture
                                // itself. The player is released first so it stops drawing into it.
                                runCatching { mediaPlayerRef[0]?.release() }; mediaPlayerRef[0] = null; return true
                            }
                            override fun onSurfaceTextureUpdated(st: android.graphics.SurfaceTexture) {}
                        }
                    }
                },
                modifier = modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
@Suppress("SpellCheckingInspection")
actual fun QrCodeView(data: String, modifier: Modifier) {
    // Blank data or a failed encode leaves the bitmap null, and a white placeholder is shown
    // instead. The 512-pixel bitmap is recomputed only when the data changes.
    val bitmap = remember(data) {
        if (data.isBlank()) null else generateQrBitmap(data, 512)
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "QR код для входа",
            modifier = modifier,
        )
    } else {
        Box(modifier.background(Color.White), contentAlignment = Alignment.Center) {
            Text("...", color = Color.Black)
        }
    }
}

@Composable
@Suppress("SpellCheckingInspection")
actual fun rememberVoiceRecorder(onRecorded: (PickedFile) -> Unit): VoiceRecorderState {
    val isRecording = remember { mutableStateOf(false) }
    val recorderRef = remember { arrayOfNulls<MediaRecorder>(1) }
    val outputFileRef = remember { arrayOfNulls<File>(1) }
    // If the permission is granted from the dialog, recording starts at once; a denial does
    // nothing.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording(recorderRef, outputFileRef, isRecording)
    }
    DisposableEffect(Unit) {
        // Leaving composition discards any recording in progress along with its file.
        onDispose { releaseRecorder(recorderRef, outputFileRef, isRecording, true) }
    }
    // The first action toggles: it stops and emits while recording, otherwise it starts when
    // RECORD_AUDIO is already held or asks for it. The second action cancels and deletes the file.
    return VoiceRecorderState(
        isRecording.value,
        {
            if (isRecording.value) stopAndEmit(outputFileRef, onRecorded, recorderRef, isRecording)
            else if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                startRecording(recorderRef, outputFileRef, isRecording)
            else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
        },
        { releaseRecorder(recorderRef, outputFileRef, isRecording, true) },
    )
}

@Composable
@Suppress("SpellCheckingInspection")
actual fun CaptchaWebView(
    captchaUrl: String,
    onToken: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier
) {
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // The query is rebuilt with every original parameter except the overridden keys, and then the
    // five fixed values are appended. So "?a=1&lang_id=3" keeps a=1 and ends up with lang_id=0
    // exactly once. If parsing fails, the raw URL is used unchanged.
    val finalIframeUrl = remember(captchaUrl) {
        try {
            val uri = android.net.Uri.parse(captchaUrl)
            val overridingParams = linkedMapOf(
                "scheme" to "dark",
                "lang_id" to "0",
                "autofocus" to "1",
                "origin" to "https://web.max.ru",
                "variant" to "block",
            )
            val builder = uri.buildUpon().clearQuery()
            uri.queryParameterNames.forEach { name ->
                if (!overridingParams.containsKey(name)) {
                    uri.getQueryParameters(name).forEach { value -> builder.appendQueryParameter(name, value) }
                }
            }
            overridingParams.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
            builder.build().toString()
        } catch (ignored: Throwable) {
            captchaUrl
        }
    }

    val hostHtml = remember(finalIframeUrl) {
        // The ampersand is escaped first so the entities added by the later replacements are not
        // escaped again. This keeps the URL intact inside the double-quoted src attribute.
        val escapedUrl = finalIframeUrl.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
        """
        <!DOCTYPE html>
        <html>
        <head>
          <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
          <style>
            html,body{margin:0;padding:0;width:100%;height:100%;background:#17212B;overflow:hidden;font-family:sans-serif;color:#7F91A4;}
            #loader{position:fixed;inset:0;display:flex;align-items:center;justify-content:center;font-size:14px;}
            iframe{position:relative;z-index:1;width:100%;height:100%;border:0;display:block;background:transparent;}
          </style>
        </head>
        <body>
          <div id="loader">Загрузка проверки MAX...</div>
          <iframe id="c" src="$escapedUrl" allow="fullscreen; accelerometer; gyroscope"></iframe>
          <script>
            (function(){
              var sent = false;
              var fr = document.getElementById('c');
              var ld = document.getElementById('loader');
              if (fr) {
                fr.addEventListener('load', function(){ if (ld) ld.style.display = 'none'; });
              }
              window.addEventListener('message', function(ev) {
                try {
                  var d = ev.data;
                  if (typeof d === 'string') {
                    try { d = JSON.parse(d); } catch(e) {}
                  }
                  if (!d || typeof d !== 'object') return;
                  var token = (d.params && typeof d.params.token === 'string' && d.params.token)
                    || (typeof d.token === 'string' && d.token)
                    || '';
                  if (token && !sent) {
                    sent = true;
                    window.MyMaxCaptchaBridge.onToken(token);
                    return;
                  }
                  var h = String(d.handler || d.type || '').toLowerCase();
                  if (h.indexOf('load') !== -1 && ld) {
                    ld.style.display = 'none';
                  }
                  if (h.indexOf('close') !== -1 && !sent) {
                    window.MyMaxCaptchaBridge.onClose();
                  }
                } catch(e) {}
              });
            })();
          </script>
        </body>
        </html>
        """.trimIndent()
    }

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(android.graphics.Color.parseColor("#17212B"))

                // The captcha runs inside an iframe, whose cookies count as third-party relative
                // to the host page, so both cookie switches are needed for it to keep its session.
                val cm = CookieManager.getInstance()
                cm.setAcceptCookie(true)
                cm.setAcceptThirdPartyCookies(this, true)

                @Suppress("SetJavaScriptEnabled")
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    userAgentString = userAgentString.replace("; wv", "")
                }

                webChromeClient = object : android.webkit.WebChromeClient() {}
                webViewClient = object : android.webkit.WebViewClient() {
                    // Returning false keeps every navigation inside this WebView instead of
                    // handing it to an external app.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: android.webkit.WebResourceRequest?): Boolean = false
                    override fun onPageFinished(view: WebView?, url: String?) {
                        android.util.Log.d("MyMaxCaptcha", "Host page loaded: $url")
                    }
                    override fun onReceivedError(view: WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
                        if (request?.isForMainFrame == true) {
                            android.util.Log.e("MyMaxCaptcha", "WebView error: ${error?.description}")
                        }
                    }
                }
                // The name must match window.MyMaxCaptchaBridge in the host script. It is added
                // before the page loads because an interface only becomes visible to pages loaded
                // after it is registered.
                addJavascriptInterface(CaptchaJsBridge(mainHandler = mainHandler, onToken = onToken, onClose = onClose), "MyMaxCaptchaBridge")
                Log.d("MyMaxCaptcha", "Loading captcha hostHtml for: $finalIframeUrl")
                // Loading the inline page with an https base URL gives it that origin rather than
                // an opaque one.
                loadDataWithBaseURL("https://web.max.ru/", hostHtml, "text/html", "utf-8", null)
            }
        },
        modifier = modifier.fillMaxSize()
    )
}

@Composable
@Suppress("SpellCheckingInspection")
actual fun PlatformVideoPlayer(url: String, modifier: Modifier) {
    // The VideoView is kept in a per-url slot so the dispose effect can stop playback when the url
    // changes or the view leaves.
    val videoViewRef = remember(url) { arrayOfNulls<android.widget.VideoView>(1) }
    DisposableEffect(url) {
        onDispose { runCatching { videoViewRef[0]?.stopPlayback() } }
    }
    // Keyed on the url, so a new url builds a new VideoView that loads it.
    key(url) {
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    val mc = MediaController(ctx)
                    mc.setAnchorView(this)
                    setMediaController(mc)
                    setVideoURI(Uri.parse(url))
                    // Playback starts automatically once prepared and does not loop. The attached
                    // MediaController gives the user pause and seek controls.
                    setOnPreparedListener { mp ->
                        mp.isLooping = false
                        start()
                    }
                    videoViewRef[0] = this
                }
            },
            modifier = modifier,
        )
    }
}
