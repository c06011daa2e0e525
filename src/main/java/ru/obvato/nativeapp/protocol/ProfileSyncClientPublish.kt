/*
 * Uploads the name and appearance in one authenticated PUT. The body is the banner bytes followed
 * by any avatar bytes, and the appearance travels as a pipe-joined header in the lookup record's
 * field order. Live frames or a live avatar first probe /health. Without live support, live frames
 * are sent as GRADIENT, the avatar is dropped, and the call ends with 501.
 */
package ru.obvato.nativeapp.protocol

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import ru.obvato.nativeapp.readProfileBanner

/** Profile, cover, and avatar publishing. */
@OptIn(ExperimentalEncodingApi::class)
internal suspend fun ProfileSyncClient.publish(
    name: String,
    appearance: ProfileAppearance,
    token: String,
) {
    // A name outside 1 to 40 characters throws IllegalArgumentException.
    require(name.length in 1..40)
    // With no banner path the banner is empty. A path that readProfileBanner returns null for
    // gives 415.
    val banner = appearance.bannerPath?.let { readProfileBanner(it) }
        ?: if (appearance.bannerPath == null) ByteArray(0) else throw ProfileSyncException(415)
    // Video is labelled webm only for a case-insensitive ".webm" suffix, otherwise mp4. Non-video
    // banners go as octet-stream.
    val mediaType = appearance.bannerPath?.takeIf { appearance.bannerIsVideo }?.let {
        if (it.endsWith(".webm", true)) "video/webm" else "video/mp4"
    } ?: "application/octet-stream"
    val frame = appearance.cover.frame
    val liveFrame = frame == ProfileFrame.NEON || frame == ProfileFrame.ICE || frame == ProfileFrame.FIRE
    val needsLive = liveFrame || appearance.liveAvatar != null
    val live = needsLive && http.get("$origin/health")
        .headers["X-MyMAX-Live"] == "1"

    val avatar = appearance.liveAvatar?.takeIf { live }
    val avatarBytes = avatar?.let { readProfileBanner(it.path) ?: throw ProfileSyncException(415) }
    val header = listOf(
        "v1",
        appearance.nicknameStyle.id,
        appearance.nicknameColorHex,
        appearance.nicknameSecondHex,
        appearance.cover.fade.name,
        appearance.cover.height.name,
        if (liveFrame && !live) "GRADIENT" else frame.name,
        if (appearance.cover.playVideo) "1" else "0",
    ).joinToString("|")
    val endpoint = if (live) "v2/me/live" else "v2/me"
    // The avatar is appended last, so its length header lets the server split them: a 1000-byte
    // banner plus a 200-byte avatar gives a 1200-byte body and length 200.
    val body = banner + (avatarBytes ?: byteArrayOf())
    val response = http.put("$origin/$endpoint") {
        header(HttpHeaders.Authorization, "Bearer $token")
        header(HttpHeaders.ContentType, mediaType)
        header("X-MyMAX-Appearance", header)
        header("X-MyMAX-Name", Base64.UrlSafe.encode(name.encodeToByteArray()))
        if (avatar != null && avatarBytes != null) {
            header("X-MyMAX-Avatar-Length", avatarBytes.size.toString())
            header("X-MyMAX-Avatar-Type", avatar.mime)
        }
        setBody(body)
    }

    if (response.status.value != 204) throw ProfileSyncException(response.status.value)
    // This is checked after a 204, so the downgraded profile is already stored when 501 is thrown.
    if (needsLive && !live) throw ProfileSyncException(501)
}
