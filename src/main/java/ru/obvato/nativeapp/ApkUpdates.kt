/*
 * Downloads or copies an update APK, checks it, and builds an intent that installs it.
 * checkRelease reads a small JSON feed into an AppRelease. prepare streams the APK from the server
 * or from a content URI into a temporary file, counting bytes and hashing them as it goes, then
 * checks size, SHA-256 and signature. It then renames the file into a verified directory.
 * installer shares that file through FileProvider and expects a VerifiedApk that prepare returned.
 */
package ru.obvato.nativeapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.obvato.nativeapp.protocol.AppRelease

object ApkUpdates {
    /**
     * Size cap used only when there is no release to supply the expected size, as with a content
     * URI.
     */
    private const val maxApkBytes = 160 * 1024 * 1024L
    /** Storage key of the feed root; unset, BuildConfig's address is used. */
    const val FEED_URL_KEY = "mymax_update_feed_url"
    private val root: String get() = createStorage().getString(FEED_URL_KEY) ?: BuildConfig.MYMAX_UPDATE_FEED_URL
    private const val apkMime = "application/vnd.android.package-archive"

    /**
     * Any status other than 200 fails, and a 404 for the feed alone raises MissingFeed. The stream
     * is closed after block runs, and the connection is closed in finally even when block throws.
     */
    internal suspend fun <T> read(name: String, block: suspend (InputStream) -> T): T {
        val connection = URL(root + name).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 30_000
            // With redirects off, a 3xx reply is not followed and fails as a non-200 status.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode == 404 && name == "latest.json") throw MissingFeed()
            if (connection.responseCode != 200) error("Check failed.")
            return connection.inputStream.use { block(it) }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun checkRelease(en: Boolean): AppRelease = withContext(Dispatchers.IO) {
        read("latest.json") { input ->
            // One byte over the 16 KiB limit detects an oversized feed.
            val bytes = ByteArray(16 * 1024 + 1)
            var read = 0
            while (read < bytes.size) {
                val next = input.read(bytes, read, bytes.size - read)
                if (next < 0) break
                read += next
            }
            // An empty feed fails, and so does one that fills all 16385 bytes, which marks it as
            // too long.
            require(read in 1..16 * 1024)
            val release = JSONObject(String(bytes, 0, read, Charsets.UTF_8))
            AppRelease(
                release.getInt("versionCode"), release.getLong("size"),
                release.getString("sha256"), release.getString(if (en) "notesEn" else "notes"),
            )
        }
    }

    internal fun validate(context: Context, file: File): Long {
        val packages = context.packageManager
        // From API 28 onward the signing certificates come from signingInfo, and before that from
        // the deprecated signatures array.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val candidate = packages.getPackageArchiveInfo(file.absolutePath, flags) ?: throw InvalidApk()
        val current = packages.getPackageInfo(context.packageName, flags)
        fun certificates(info: PackageInfo) = buildSet<Signature> {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures)?.let(::addAll)
        }
        val signatures = certificates(current)
        // The check fails if the installed app has no signers, so two empty sets never count as a
        // match. Otherwise the two sets of signers must be equal.
        if (candidate.packageName != context.packageName || signatures.isEmpty() || certificates(candidate) != signatures) throw InvalidApk()
        val updateVersion = PackageInfoCompat.getLongVersionCode(candidate)
        // An equal version code also fails, so only a strictly newer build passes.
        if (updateVersion <= PackageInfoCompat.getLongVersionCode(current)) throw OldApk()
        return updateVersion
    }

    suspend fun prepare(
        context: Context, release: AppRelease?, source: Uri?,
        progress: (Int) -> Unit,
    ): VerifiedApk = withContext(Dispatchers.IO) {
        // After a successful rename the temporary path is gone, so the finally block only removes
        // it after a failure.
        val temporary = File.createTempFile("update-", ".apk", context.cacheDir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var size = 0L
            suspend fun copy(input: InputStream) = temporary.outputStream().buffered().use { output ->
                val buffer = ByteArray(64 * 1024)
                var last = -1
                while (true) {
                    // Lets a cancelled coroutine stop between 64 KiB chunks.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read == -1) break
                    size += read
                    // The check fails as soon as the byte count goes past the limit, before any
                    // extra bytes are hashed or written.
                    if (size > (release?.size ?: maxApkBytes)) throw InvalidApk()
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    if (release != null) {
                        // For example, 50,000,000 of 200,000,000 bytes gives 25. The callback runs
                        // only when the percent changes, so it runs at most 101 times.
                        val percent = (size * 100 / release.size).toInt()
                        if (last != percent) {
                            last = percent
                            withContext(Dispatchers.Main) { progress(percent) }
                        }
                    }
                }
            }
            when {
                // Fails with IllegalArgumentException if release and source are both null.
                source == null -> read(requireNotNull(release).filename) { copy(it) }
                else -> {
                    require(source.scheme == "content")
                    context.contentResolver.openInputStream(source)?.use { copy(it) } ?: throw InvalidApk()
                }
            }
            // Produces 64 lowercase hex characters, which must exactly equal the feed's sha256
            // string.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (release != null && (size != release.size || sha256 != release.sha256)) throw InvalidApk()
            val versionCode = validate(context, temporary)
            if (release != null && !release.matches(versionCode, size, sha256)) throw InvalidApk()
            // The check happens again here so that a cancelled job never publishes the file.
            coroutineContext.ensureActive()
            val verifiedDirectory = File(context.cacheDir, "verified-updates").apply { mkdirs() }
            // The file name comes from the hash, so the same content always maps to the same path.
            val verified = File(verifiedDirectory, "MyMAX-$sha256.apk")
            if (!temporary.renameTo(verified)) error("Check failed.")
            // Keep only the newly verified APK.
            verifiedDirectory.listFiles()?.filter { it != verified && it.isFile && it.extension == "apk" }?.forEach(File::delete)
            VerifiedApk(verified, versionCode)
        } finally {
            temporary.delete()
        }
    }

    fun installer(context: Context, apk: VerifiedApk): Intent {
        // Fails with IllegalStateException if the verified file was deleted after prepare.
        check(apk.file.isFile)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk.file)
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, apkMime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
