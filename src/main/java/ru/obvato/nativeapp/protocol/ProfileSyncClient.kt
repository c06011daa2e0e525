/*
 * Talks to a profile-sync HTTP service at `origin` and keeps per-user tokens, names and sync state
 * in `KeyValueStorage`. Account calls go through `accountRequest`, which adds an optional bearer
 * token and a 12-second limit, and turns any non-2xx status into `ProfileSyncException`. The v2
 * profile calls check exact statuses themselves. `tokenFor` reads a stored token, and
 * `ensureToken` creates one under a mutex when none is stored. Responses are field-split text
 * parsed into identities, summaries or profiles; malformed rows are dropped, or the call fails
 * with status 502.
 */
package ru.obvato.nativeapp.protocol

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.obvato.nativeapp.KeyValueStorage

internal class ProfileSyncClient(
    internal val http: HttpClient,
    private val storage: KeyValueStorage,
    internal val origin: String,
) {
    /**
     * Serializes `ensureToken`, so the storage check and the account creation happen as one step
     * within this instance.
     */
    private val tokenLock = Mutex()

    /**
     * True only when `origin` is non-empty; every URL here is built by prefixing `origin`.
     */
    val available: Boolean get() = origin.isNotEmpty()

    suspend fun myIdentity(userId: Long, enroll: Boolean = false): MyMaxIdentity? {
        // The elvis binds inside the else branch: with `enroll` a missing token is created, and
        // without it a missing token returns null before any request is sent.
        val token = if (enroll) ensureToken(userId) else tokenFor(userId) ?: return null
        return parseIdentity(accountRequest(HttpMethod.Get, "", token))
    }

    suspend fun openPlusCheckout(userId: Long): String {
        val token = ensureToken(userId)
        val response = accountRequest(HttpMethod.Post, "/v4/plus/session", token)
        // The whole response text is searched for a checkout URL whose fragment is exactly 43
        // letters, digits, underscores or hyphens; if there is no match, the call fails as 502.
        return Regex("https://plus-checkout\\.example/plus/#checkout=[A-Za-z0-9_-]{43}").find(response)?.value
            ?: throw ProfileSyncException(502)
    }

    suspend fun setUsername(userId: Long, value: String) {
        // Trims the value and strips one leading @, so " @alice " becomes "alice".
        val username = value.trim().removePrefix("@")
        // A bad username throws `IllegalArgumentException` before `ensureToken` can create an
        // account.
        require(username.matches(usernameFormat) && username.any { it.isLetter() })
        accountRequest(
            HttpMethod.Put,
            "/v3/me/username",
            ensureToken(userId),
            """{"username":"$username"}""",
        )
    }

    suspend fun claimAdmin(userId: Long, code: String) {
        // The code is validated before it is interpolated into the JSON body.
        require(code.matches(Regex("")))
        accountRequest(HttpMethod.Post, "/v3/me/admin", ensureToken(userId), """{"code":"$code"}""")
    }

    suspend fun adminUsers(userId: Long, after: Long): MyMaxUsers {
        // Admin calls never enroll: with no stored token they fail locally as 401 and send no
        // request.
        val token = tokenFor(userId) ?: throw ProfileSyncException(401)
        val rows = accountRequest(HttpMethod.Get, "/v3/admin/users?after=$after", token).lines()
        // The first line is the cursor, read as a Long or null; each later line is parsed as an
        // identity. For example, "42\n<valid row>\n<bad row>" yields one user and 42.
        return MyMaxUsers(rows.drop(1).mapNotNull { parseIdentity(it) }, rows.firstOrNull()?.toLongOrNull())
    }

    /**
     * Renders the flag as a JSON true or false literal.
     */
    suspend fun setBanned(userId: Long, target: String, banned: Boolean) =
        updateUser(userId, target, """{"banned":${banned}}""")

    suspend fun setBadge(userId: Long, target: String, badgeId: String, grant: Boolean) {
        // Only badge ids listed in `BadgeStore.cloudBadges` are accepted.
        require(badgeId in BadgeStore.cloudBadges.map { it.id })
        updateUser(userId, target, """{"badge":"$badgeId","grant":${grant}}""")
    }

    private suspend fun updateUser(userId: Long, target: String, body: String) {
        // The target must match the identity id format before it is placed in the URL path.
        require(target.matches(revisionFormat))
        val token = tokenFor(userId) ?: throw ProfileSyncException(401)
        accountRequest(HttpMethod.Put, "/v3/admin/users/$target", token, body)
    }

    suspend fun findUsername(value: String): MyMaxIdentity? {
        val username = value.trim().removePrefix("@")
        // Unlike `setUsername`, invalid input returns null instead of throwing.
        if (!username.matches(usernameFormat) || username.none { it.isLetter() }) return null
        return optionalIdentity("/v3/find?username=${username.encodeURLParameter()}")
    }

    /**
     * Sends no token; a 404 means no such user and becomes null, while any other failure is
     * rethrown.
     */
    internal suspend fun optionalIdentity(path: String): MyMaxIdentity? =
        try {
            parseIdentity(accountRequest(HttpMethod.Get, path))
        } catch (error: ProfileSyncException) {
            if (error.status != 404) throw error
            null
        }

    private suspend fun accountRequest(
        method: HttpMethod,
        path: String,
        token: String? = null,
        body: String? = null,
    ): String = withTimeout(12_000) {
        val response = http.request {
            url("$origin$path")
            this.method = method
            // The Authorization header is added only when a token is given.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // The JSON content type is set only when a body is sent.
            if (body != null) {
                header(HttpHeaders.ContentType, "application/json")
                setBody(body)
            }
        }
        // Any status outside 200..299 becomes an exception carrying that code.
        if (response.status.value !in 200..299) throw ProfileSyncException(response.status.value)
        response.bodyAsText()
    }

    private fun parseIdentity(response: String): MyMaxIdentity? {
        val fields = response.split(*charArrayOf())
        // A row needs exactly six fields and a valid id, or it yields null. Badges are
        // comma-separated with blanks dropped, so ",a,,b" gives {a, b}; the admin and banned flags
        // are true only for "1"; the name is decoded by `decodeName`.
        if (fields.size != 6 || !fields[0].matches(revisionFormat)) return null
        return MyMaxIdentity(
            id = fields[0],
            username = fields[1],
            badgeIds = fields[2].split(',').filter(String::isNotBlank).toSet(),
            admin = fields[3] == "1",
            banned = fields[4] == "1",
            publicName = decodeName(fields[5]),
        )
    }

    /**
     * A stored value that does not match `tokenFormat` is treated as absent, so `ensureToken`
     * would replace it.
     */
    fun tokenFor(userId: Long): String? =
        storage.getString("mymax_sync_token_$userId")?.takeIf { it.matches(tokenFormat) }

    /**
     * `hideAppearance` passes null here after the server rejects a token.
     */
    fun saveToken(userId: Long, token: String?) {
        storage.putString("mymax_sync_token_$userId", token)
    }

    fun publishedName(localProfileId: Long): String =
        storage.getString("mymax_public_profile_name_$localProfileId").orEmpty()

    fun savePublishedName(localProfileId: Long, name: String) {
        storage.putString("mymax_public_profile_name_$localProfileId", name)
    }

    /**
     * Null when the value is unset or is not exactly "true" or "false"; the check is
     * case-sensitive.
     */
    fun sharingEnabled(userId: Long): Boolean? =
        storage.getString("mymax_profile_sharing_$userId")?.toBooleanStrictOrNull()

    fun setSharingEnabled(userId: Long, enabled: Boolean) {
        storage.putString("mymax_profile_sharing_$userId", enabled.toString())
    }

    /**
     * Falls back to `publishedName` using the same numeric id.
     */
    fun sharingName(userId: Long): String =
        storage.getString("mymax_profile_sharing_name_$userId") ?: publishedName(userId)

    fun setSharingName(userId: Long, name: String) {
        storage.putString("mymax_profile_sharing_name_$userId", name)
    }

    suspend fun syncAppearance(userId: Long, name: String, appearance: ProfileAppearance) {
        val key = "mymax_profile_sync_state_$userId"
        // The state combines the name with the appearance's `toString`; a publish is skipped only
        // when a token exists and this state equals the stored one.
        val state = "shared\n$name\n$appearance"
        val existingToken = tokenFor(userId)
        if (existingToken != null && storage.getString(key) == state) return
        val token = existingToken ?: ensureToken(userId)
        // The state is cleared before publishing, so a failed publish is not taken as done on the
        // next call.
        storage.putString(key, null)
        try {
            publish(token, name, appearance)
        } catch (error: ProfileSyncException) {
            // A 401 means the stored token was rejected: a fresh account token is created, saved
            // and tried once, and a second failure propagates.
            if (error.status != 401) throw error
            val replacementToken = create()
            saveToken(userId, replacementToken)
            publish(replacementToken, name, appearance)
        }
        // The name and state are stored only after a publish succeeds.
        savePublishedName(userId, name)
        storage.putString(key, state)
    }

    suspend fun hideAppearance(userId: Long) {
        val key = "mymax_profile_sync_state_$userId"
        // An already hidden profile sends no request.
        if (storage.getString(key) == "hidden") return
        // With no token there is nothing remote to delete, but the state is still marked hidden.
        tokenFor(userId)?.let {
            try {
                remove(it)
            } catch (error: ProfileSyncException) {
                // A 401 forgets the token. Other errors propagate before "hidden" is written, so
                // the next call retries.
                if (error.status != 401) throw error
                saveToken(userId, null)
            }
        }
        storage.putString(key, "hidden")
    }

    suspend fun ownedProfileId(userId: Long): String = withTimeout(12_000) {
        // A missing token is reported as 404. Only status 200 and a body matching the id format
        // succeed; a malformed body fails as 502.
        val token = tokenFor(userId) ?: throw ProfileSyncException(404)
        val response = http.get(origin + "") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        if (response.status.value != 200) throw ProfileSyncException(response.status.value)
        response.bodyAsText().takeIf { it.matches(revisionFormat) } ?: throw ProfileSyncException(502)
    }

    suspend fun shareMessage(userId: Long): String {
        val profileId = ownedProfileId(userId)
        // Builds the link shape that `sharedAppearanceId` parses back.
        return "" + "$origin/v2/profiles/$profileId"
    }

    /**
     * Lines are trimmed and must match the marker entirely; when several match, the last one wins.
     */
    fun profileIdInDescription(description: String): String? =
        description.lineSequence()
            .mapNotNull { line -> descriptionMarker.matchEntire(line.trim())?.groupValues?.get(1) }
            .lastOrNull()

    fun linkDescription(description: String, profileId: String?): String {
        // All existing marker lines are removed first, so relinking replaces the old marker
        // instead of adding a second one.
        val userText = description.lineSequence()
            .filterNot { descriptionMarker.matches(it.trim()) }
            .joinToString("\n")
        profileId ?: return userText
        require(profileId.matches(revisionFormat))
        val marker = "MyMAX: $profileId"
        // "hi" with id X gives "hi\nMyMAX: X"; an empty text gives just "MyMAX: X".
        return if (userText.isEmpty() || userText.endsWith('\n')) userText + marker else "$userText\n$marker"
    }

    fun sharedAppearanceId(message: MaxMessage, senderId: Long): String? {
        // Only the sender's own messages count, and only if they are not forwarded, pending,
        // failed or deleted.
        if (
            message.senderId != senderId ||
            message.forwardedFromSenderId != null ||
            message.isPending ||
            message.isFailed ||
            message.isDeleted
        ) return null
        val prefix = "" + "$origin/v2/profiles/"
        // The trimmed text must be exactly the prefix followed by a valid id; any text after the
        // id yields null.
        val profileId = message.text.trim().takeIf { it.startsWith(prefix) }
            ?.removePrefix(prefix)
            ?.takeIf { it.matches(revisionFormat) }
        return profileId
    }

    suspend fun create(): String = withTimeout(12_000) {
        val response = http.post("$origin/v2/me/create")
        // Only 201 counts as success. The body must split into exactly an id and a token, or the
        // call fails as 502. Only the token is returned.
        if (response.status.value != 201) throw ProfileSyncException(response.status.value)
        val fields = response.bodyAsText().split(*charArrayOf())
        if (
            fields.size != 2 ||
            !fields[0].matches(revisionFormat) ||
            !fields[1].matches(tokenFormat)
        ) throw ProfileSyncException(502)
        fields[1]
    }

    private suspend fun ensureToken(userId: Long): String = tokenLock.withLock {
        // Storage is read again inside the lock, so a waiting caller reuses the token the first
        // caller saved.
        tokenFor(userId) ?: create().also { saveToken(userId, it) }
    }

    /**
     * Uses a 90-second limit, unlike the 10 or 12 seconds of the other calls, and accepts only
     * 204.
     */
    suspend fun publish(token: String, name: String, appearance: ProfileAppearance) = withTimeout(90_000) {
        val response = http.put("$origin/v2/me") {
            header(HttpHeaders.Authorization, "Bearer $token")
            setBody(ProfileRecordCodec.encodeToByteArray(appearance, name))
        }
        if (response.status.value != 204) throw ProfileSyncException(response.status.value)
    }

    /**
     * Deletes the resource at `origin` using the token; only 204 counts as success.
     */
    suspend fun remove(token: String) = withTimeout(12_000) {
        val response = http.delete(origin + "") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        if (response.status.value != 204) throw ProfileSyncException(response.status.value)
    }

    suspend fun listProfiles(before: Long?): List<PublicProfileSummary> = withTimeout(10_000) {
        val query = before?.let { "?before=$it" }.orEmpty()
        val response = http.get("$origin/v2/profiles$query")
        if (response.status.value != 200) throw ProfileSyncException(response.status.value)
        // Rows with the wrong field count, a bad id, an undecodable name or a non-numeric order
        // are skipped, not reported.
        response.bodyAsText().lineSequence().mapNotNull { line ->
            val fields = line.split(*charArrayOf())
            if (fields.size != 3 || !fields[0].matches(revisionFormat)) return@mapNotNull null
            PublicProfileSummary(
                id = fields[0],
                name = decodeName(fields[1]) ?: return@mapNotNull null,
                order = fields[2].toLongOrNull() ?: return@mapNotNull null,
            )
        }.toList()
    }

    suspend fun lookup(id: String): PublicProfile = withTimeout(10_000) {
        // An invalid id throws `IllegalArgumentException` before any request is sent.
        require(id.matches(revisionFormat))
        val response = http.get("$origin/v2/profiles/$id")
        when (response.status.value) {
            404 -> throw ProfileSyncException(404)
            429 -> throw ProfileSyncException(429)
            200 -> Unit
            else -> throw ProfileSyncException(response.status.value)
        }
        // A 200 response still fails as 502 unless the Tk header is "N" and Last-Auth-Time parses
        // as a Long.
        if (response.headers["Tk"] != "N") throw ProfileSyncException(502)
        val lastAuth = response.headers["Last-Auth-Time"]?.toLongOrNull()
            ?: throw ProfileSyncException(502)
        ProfileRecordCodec.decodeProfile(response.body(), id, lastAuth) ?: throw ProfileSyncException(502)
    }

    /**
     * Decodes URL-safe Base64 into strict UTF-8; any decoding error or a result outside 1..80
     * characters gives null.
     */
    @OptIn(ExperimentalEncodingApi::class)
    internal fun decodeName(value: String): String? =
        runCatching { Base64.UrlSafe.decode(value).decodeToString(throwOnInvalidSequence = true) }.getOrNull()
            ?.takeIf { it.length in 1..80 }

    companion object {
        const val appearanceMessageLabel = ""
        private val tokenFormat = Regex("")
        val usernameFormat = Regex("")
        internal val revisionFormat = Regex("")
        private val descriptionMarker = Regex("")
        internal val colorFormat = Regex("")
        internal val supportedMedia = setOf("image/png", "image/jpeg", "", "image/gif", "video/mp4", "")
    }
}

/**
 * Body codec of the member publish and lookup: the appearance fields in the lookup record's order,
 * then the name, joined with the record separator (blanked like the others in this file).
 */
private object ProfileRecordCodec {
    /**
     * Produces eight fields; `decodeProfile` reads them back by the same indexes, with the name
     * last.
     */
    fun encodeToByteArray(appearance: ProfileAppearance, name: String): ByteArray =
        listOf(
            appearance.nicknameStyle.id,
            appearance.nicknameColorHex,
            appearance.nicknameSecondHex,
            appearance.cover.fade.name,
            appearance.cover.height.name,
            appearance.cover.frame.name,
            if (appearance.cover.playVideo) "1" else "0",
            name,
        ).joinToString("").encodeToByteArray()

    fun decodeProfile(body: ByteArray, id: String, lastAuth: Long): PublicProfile? {
        val fields = body.decodeToString().split(*charArrayOf())
        // Exactly eight fields are required. Invalid colors and unknown enum names fall back to
        // fixed defaults instead of failing, and only "1" enables video.
        if (fields.size != 8) return null
        return PublicProfile(fields[7], ProfileAppearance(
            nicknameStyle = NicknameStyle.fromId(fields[0]),
            nicknameColorHex = fields[1].takeIf(ProfileSyncClient.colorFormat::matches) ?: "#8B78FF",
            nicknameSecondHex = fields[2].takeIf(ProfileSyncClient.colorFormat::matches) ?: "#67DCF5",
            cover = ProfileCoverStyle(
                fade = BannerFade.entries.firstOrNull { it.name == fields[3] } ?: BannerFade.SOFT,
                height = BannerHeight.entries.firstOrNull { it.name == fields[4] } ?: BannerHeight.STANDARD,
                frame = ProfileFrame.entries.firstOrNull { it.name == fields[5] } ?: ProfileFrame.ACCENT,
                playVideo = fields[6] == "1",
            ),
        ))
    }
}
