/*
 * Fetches one public profile by id and turns it into a PublicProfile. It reads an optional
 * identity from the meta endpoint, then a pipe-separated record from the profiles endpoint. A
 * record field that fails validation falls back to a default instead of failing the whole lookup.
 */
package ru.obvato.nativeapp.protocol

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

/** Profile lookup. */
internal suspend fun ProfileSyncClient.lookup(id: String): PublicProfile? {
    // An id that fails the revision pattern returns null before any request is made, and only
    // checked ids are put into URLs.
    if (!ProfileSyncClient.revisionFormat.matches(id)) return null
    val identity = optionalIdentity("/v3/meta/$id")
    val response = http.get("$origin/v2/profiles/$id")

    // A 404 still yields a profile named "@username" with default appearance when the identity has
    // a non-blank username, otherwise null.
    if (response.status.value == 404) {
        return identity?.takeIf { it.username.isNotBlank() }?.let {
            PublicProfile("@${it.username}", ProfileAppearance(), it)
        }
    }
    if (response.status.value != 200) throw ProfileSyncException(response.status.value)

    val fields = response.bodyAsText().split('|')
    // The record must split into exactly 11 fields with "v1" first, so it has ten pipes. A
    // malformed record, or a name that fails to decode, is reported as 502.
    if (fields.size != 11 || fields[0] != "v1") throw ProfileSyncException(502)

    val name = decodeName(fields[10]) ?: throw ProfileSyncException(502)
    val revision = fields[8].takeIf(ProfileSyncClient.revisionFormat::matches)
    val media = fields[9].takeIf(ProfileSyncClient.supportedMedia::contains)
    val avatarRevision = response.headers["X-MyMAX-Avatar-Revision"]
        ?.takeIf(ProfileSyncClient.revisionFormat::matches)
    val avatarType = response.headers["X-MyMAX-Avatar-Type"]?.takeIf(LiveAvatar.formats::contains)

    return PublicProfile(name, ProfileAppearance(
        bannerPath = revision?.takeIf { media != null }?.let { "$origin/v2/profiles/$id/banner/$it" },
        bannerIsVideo = media?.startsWith("video/") == true,
        nicknameStyle = NicknameStyle.fromId(fields[1]),
        nicknameColorHex = fields[2].takeIf(ProfileSyncClient.colorFormat::matches) ?: "#8B78FF",
        nicknameSecondHex = fields[3].takeIf(ProfileSyncClient.colorFormat::matches) ?: "#67DCF5",
        cover = ProfileCoverStyle(
            fade = BannerFade.entries.firstOrNull { it.name == fields[4] } ?: BannerFade.SOFT,
            height = BannerHeight.entries.firstOrNull { it.name == fields[5] } ?: BannerHeight.STANDARD,
            frame = ProfileFrame.entries.firstOrNull { it.name == fields[6] } ?: ProfileFrame.ACCENT,
            playVideo = fields[7] == "1",
        ),
        liveAvatar = avatarRevision?.takeIf { avatarType != null }?.let {
            LiveAvatar("$origin/v2/profiles/$id/avatar/$it", avatarType!!)
        },
    ), identity)
}
