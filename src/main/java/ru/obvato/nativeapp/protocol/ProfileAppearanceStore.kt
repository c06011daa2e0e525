/*
 * Persists each user's profile appearance as flat entries in a KeyValueStorage, keyed by
 * KEY_PREFIX, the user id and a field suffix such as banner or nickname_color. get rebuilds a
 * ProfileAppearance from those keys, using defaults for anything missing or invalid, and every
 * setter writes its keys and then returns a fresh get. Banner and avatar bytes live in files
 * written by saveProfileBanner. The new path is stored before the old file is removed with
 * clearProfileBanner. copyFrom re-saves a source user's files and replays its settings onto a
 * target user through the same setters.
 */
package ru.obvato.nativeapp.protocol

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.obvato.nativeapp.KeyValueStorage
import ru.obvato.nativeapp.PickedFile
import ru.obvato.nativeapp.clearProfileBanner
import ru.obvato.nativeapp.readProfileBanner
import ru.obvato.nativeapp.saveProfileBanner

class ProfileAppearanceStore(private val storage: KeyValueStorage) {
    /**
     * Returns null for non-positive or equal ids, or when a source banner or avatar cannot be read
     * or saved again. On success the target owns fresh copies of the files, so clearing one user's
     * banner later leaves the other's intact.
     */
    suspend fun copyFrom(sourceId: Long, targetId: Long): ProfileAppearance? {
        if (sourceId <= 0 || targetId <= 0 || sourceId == targetId) return null
        val source = get(sourceId)
        // The mime type comes only from bannerIsVideo. The name is the last segment across both
        // separator kinds, so "a/b\\c.mp4" becomes "c.mp4".
        val copiedPath = source.bannerPath?.let { path ->
            val bytes = readProfileBanner(path) ?: return null
            withContext(Dispatchers.Default) {
                saveProfileBanner(
                    PickedFile(
                        name = path.substringAfterLast('/').substringAfterLast('\\'),
                        mimeType = if (source.bannerIsVideo) "video/mp4" else "image/jpeg",
                        bytes = bytes,
                    ),
                )
            } ?: return null
        }
        // A failed avatar copy drops the already copied banner file.
        val copiedAvatar = source.liveAvatar?.let { avatar ->
            readProfileBanner(avatar.path)?.let { saveAvatarFile(it) }
        } ?: if (source.liveAvatar != null) {
            clearProfileBanner(copiedPath)
            return null
        } else null
        // This is read before any write below, because those writes overwrite the target's banner
        // key.
        val previous = get(targetId).bannerPath
        replaceAvatar(targetId, copiedAvatar)
        val prefix = "$KEY_PREFIX${targetId}_"
        storage.putString("${prefix}banner", copiedPath)
        // This is true only when a banner was actually copied, so a target without a banner never
        // gets the video flag.
        storage.putBoolean("${prefix}banner_video", copiedPath != null && source.bannerIsVideo)
        setNicknameStyle(targetId, source.nicknameStyle)
        // setNicknameColor skips values that fail hexColorPattern, which leaves the target's
        // stored colour in place.
        setNicknameColor(targetId, source.nicknameColorHex, false)
        setNicknameColor(targetId, source.nicknameSecondHex, true)
        setCoverStyle(targetId, source.cover)
        // The old target banner is deleted only when it is neither the new copy nor the source's
        // own file, so a shared path stays on disk.
        if (previous != copiedPath && previous != source.bannerPath) {
            clearProfileBanner(previous)
        }
        return get(targetId)
    }

    /**
     * A null or non-positive id yields a default appearance without touching storage.
     */
    fun get(userId: Long?): ProfileAppearance {
        if (userId == null || userId <= 0) return ProfileAppearance()
        val prefix = "$KEY_PREFIX${userId}_"
        return ProfileAppearance(
            bannerPath = storage.getString("${prefix}banner"),
            bannerIsVideo = storage.getBoolean("${prefix}banner_video", false),
            nicknameStyle = NicknameStyle.fromId(storage.getString("${prefix}nickname_style")),
            nicknameColorHex = storage.getString("${prefix}nickname_color")
                ?.takeIf { it.matches(hexColorPattern) } ?: "#8B78FF",
            nicknameSecondHex = storage.getString("${prefix}nickname_second")
                ?.takeIf { it.matches(hexColorPattern) } ?: "#67DCF5",
            cover = ProfileCoverStyle(
                fade = BannerFade.entries.firstOrNull {
                    // Stored enum names are matched exactly. A missing or unknown name falls back
                    // to the default shown after the elvis.
                    it.name == storage.getString("${prefix}fade")
                } ?: BannerFade.SOFT,
                height = BannerHeight.entries.firstOrNull {
                    it.name == storage.getString("${prefix}height")
                } ?: BannerHeight.STANDARD,
                frame = ProfileFrame.entries.firstOrNull {
                    it.name == storage.getString("${prefix}frame")
                } ?: ProfileFrame.ACCENT,
                playVideo = storage.getBoolean("${prefix}play_video", true),
            ),
            liveAvatar = storage.getString("${prefix}avatar")?.let { path ->
                storage.getString("${prefix}avatar_mime")
                    ?.takeIf { it in LiveAvatar.formats }
                    ?.let { LiveAvatar(path = path, mime = it) }
            },
        )
    }

    private suspend fun saveAvatarFile(bytes: ByteArray): LiveAvatar? =
        withContext(Dispatchers.Default) {
            // The type is detected from the bytes rather than any declared type. Undetectable
            // content yields null, and nothing is written.
            val mime = LiveAvatar.detect(bytes) ?: return@withContext null
            // The extension is the mime subtype, for example "image/gif" gives "avatar.gif".
            val file = PickedFile("avatar.${mime.substringAfter('/')}", mime, bytes)
            saveProfileBanner(file)?.let { LiveAvatar(it, mime) }
        }

    /**
     * Storing null removes the avatar. The old file is deleted only when the path changes.
     */
    private fun replaceAvatar(userId: Long, avatar: LiveAvatar?) {
        val prefix = "$KEY_PREFIX${userId}_"
        val previous = storage.getString("${prefix}avatar")
        storage.putString("${prefix}avatar", avatar?.path)
        storage.putString("${prefix}avatar_mime", avatar?.mime)
        if (previous != avatar?.path) clearProfileBanner(previous)
    }

    /**
     * A null file clears the avatar. When saving fails, this returns null and keeps the existing
     * avatar.
     */
    suspend fun setLiveAvatar(userId: Long?, file: PickedFile?): ProfileAppearance? {
        if (userId == null || userId <= 0) return null
        if (file == null) { replaceAvatar(userId, null); return get(userId) }
        val avatar = saveAvatarFile(file.bytes) ?: return null
        replaceAvatar(userId, avatar)
        return get(userId)
    }

    fun setBanner(userId: Long?, file: PickedFile): ProfileAppearance? {
        if (userId == null || userId <= 0) return null
        val valid = file.mimeType.startsWith("video/") || file.mimeType.startsWith("image/")
        // Only image or video types from 1 to 30,000,000 bytes are accepted, so empty files are
        // rejected.
        if (!valid || file.bytes.size !in 1..30_000_000) return null
        val path = saveProfileBanner(file) ?: return null
        val previous = get(userId).bannerPath
        val prefix = "$KEY_PREFIX${userId}_"
        storage.putString("${prefix}banner", path)
        storage.putBoolean("${prefix}banner_video", file.mimeType.startsWith("video/"))
        if (previous != path) clearProfileBanner(previous)
        return get(userId)
    }

    /**
     * For a null or non-positive id, get returns defaults and nothing is deleted.
     */
    fun clearBanner(userId: Long?): ProfileAppearance {
        val previous = get(userId).bannerPath
        if (userId != null && userId > 0) {
            val prefix = "$KEY_PREFIX${userId}_"
            storage.putString("${prefix}banner", null)
            storage.putBoolean("${prefix}banner_video", false)
            clearProfileBanner(previous)
            return get(userId)
        }
        return ProfileAppearance()
    }

    fun setNicknameStyle(userId: Long?, style: NicknameStyle): ProfileAppearance {
        if (userId == null || userId <= 0) return ProfileAppearance()
        storage.putString("$KEY_PREFIX${userId}_nickname_style", style.id)
        return get(userId)
    }

    fun setNicknameColor(userId: Long?, hex: String, second: Boolean): ProfileAppearance {
        // An invalid id or a non-matching hex returns the current state unchanged.
        if (userId == null || userId <= 0 || !hex.matches(hexColorPattern)) return get(userId)
        val key = if (second) "nickname_second" else "nickname_color"
        // The hex is uppercased, so "#abcdef" is stored as "#ABCDEF".
        storage.putString("$KEY_PREFIX${userId}_$key", hex.uppercase())
        return get(userId)
    }

    /**
     * All four cover keys are always written together, so a partial style cannot be stored.
     */
    fun setCoverStyle(userId: Long?, style: ProfileCoverStyle): ProfileAppearance {
        if (userId == null || userId <= 0) return ProfileAppearance()
        val prefix = "$KEY_PREFIX${userId}_"
        storage.putString("${prefix}fade", style.fade.name)
        storage.putString("${prefix}height", style.height.name)
        storage.putString("${prefix}frame", style.frame.name)
        storage.putBoolean("${prefix}play_video", style.playVideo)
        return get(userId)
    }

    private companion object {
        const val KEY_PREFIX = "mymax_profile_appearance_"
    }
}
