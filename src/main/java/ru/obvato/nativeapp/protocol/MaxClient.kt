/*
 * Converts loosely typed protocol maps into poll attachments and reaction data. Each field accepts
 * several alternative key names and number, string or boolean encodings. The private as* helpers
 * do this lenient conversion and give null or false for anything they don't recognise.
 *
 * MaxClient is the chat client: MaxFrameCodec frames over one WebSocket (see MaxOpcode), requests
 * matched to replies by seq, and the state the ui collects as flows.
 */
package ru.obvato.nativeapp.protocol

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.prepareGet
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import ru.obvato.nativeapp.BuildConfig
import ru.obvato.nativeapp.KeyValueStorage
import ru.obvato.nativeapp.PickedFile
import ru.obvato.nativeapp.platformOsVersion
import ru.obvato.nativeapp.platformScreenSpec
import ru.obvato.nativeapp.platformTimezone
import ru.obvato.nativeapp.randomUuid
import ru.obvato.nativeapp.removeArchivedMedia
import ru.obvato.nativeapp.saveArchivedMedia
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

fun parseMaxPollAttachment(raw: Map<String, Any?>): MaxAttachment.PollAttach {
    // Poll fields may sit under a poll key or directly in raw.
    val poll = raw["poll"] as? Map<String, Any?> ?: raw
    val answers =
        (poll["answers"] as? List<*>)
            ?.mapNotNull { a ->
                val m = a as? Map<String, Any?> ?: return@mapNotNull null
                // Answers without non-blank text are dropped, and negative vote counts become 0.
                val text = (m["text"] ?: m["title"])?.toString()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                MaxPollAnswer(
                    answerId = asLong(m["answerId"] ?: m["id"]),
                    text = text,
                    votes = asInt(m["votes"] ?: m["count"])?.coerceAtLeast(0) ?: 0,
                    isChosen = asBoolean(m["chosen"] ?: m["selected"] ?: m["isSelected"]),
                )
            }.orEmpty()
    // An explicit total wins. Otherwise the answer votes are summed, so votes of 3 and 4 give 7,
    // and a negative result is clamped to 0.
    val total =
        (asInt(poll["votesCount"] ?: poll["totalVotes"] ?: poll["votes"]) ?: answers.sumOf { it.votes })
            .coerceAtLeast(0)
    return MaxAttachment.PollAttach(
        pollId = asLong(poll["pollId"] ?: poll["id"]),
        title = (poll["title"] ?: poll["question"])?.toString()?.takeIf { it.isNotBlank() } ?: "Опрос",
        answers = answers,
        totalVotes = total,
        isMultiple = asBoolean(poll["multiple"] ?: poll["multiSelect"]),
        isClosed = asBoolean(poll["closed"] ?: poll["isClosed"]),
    )
}

private fun asLong(v: Any?): Long? =
    when (v) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }

/**
 * Narrowing to Int keeps only the low 32 bits of values outside the Int range.
 */
private fun asInt(v: Any?): Int? = asLong(v)?.toInt()

/**
 * A string counts as true only for a case-insensitive "true" or exactly "1". A number counts as
 * true for any nonzero value.
 */
private fun asBoolean(v: Any?): Boolean =
    when (v) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.equals("true", ignoreCase = true) || v == "1"
        else -> false
    }

/**
 * Removing U+FE0F variation selectors makes an emoji written with and without the selector compare
 * equal.
 */
fun normalizeReaction(reaction: String): String = reaction.replace("\uFE0F", "").trim()

fun extractReactionEmoji(raw: Any?): String? =
    when (raw) {
        is String -> raw.takeIf { it.isNotBlank() }
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            val m = raw as Map<String, Any?>
            (m["id"] ?: m["reaction"] ?: m["emoji"])?.toString()?.takeIf { it.isNotBlank() }
        }
        else -> null
    }

/**
 * Keeps only counters that have a positive count and a resolvable reaction id, paired with the
 * user's own reaction or null. Null info yields an empty list and null.
 */
fun parseReactionInfoMap(info: Map<String, Any?>?): Pair<List<MaxReactionCounter>, String?> {
    if (info == null) return emptyList<MaxReactionCounter>() to null
    val counters =
        (info["counters"] as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            ?.mapNotNull { m ->
                val id = extractReactionEmoji(m["reaction"] ?: m["id"]) ?: return@mapNotNull null
                val count =
                    when (val c = m["count"]) {
                        is Number -> c.toInt()
                        is String -> c.toIntOrNull() ?: 0
                        else -> 0
                    }
                if (count > 0) MaxReactionCounter(id, count) else null
            }.orEmpty()
    val yourReaction = extractReactionEmoji(info["yourReaction"])
    return counters to yourReaction
}

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.map(key: String): Map<String, Any?>? = this[key] as? Map<String, Any?>

@JvmName("mapAt")
internal fun map(source: Map<String, Any?>, key: String): Map<String, Any?>? = source.map(key)

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.maps(key: String): List<Map<String, Any?>> =
    (this[key] as? List<*>).orEmpty().mapNotNull { it as? Map<String, Any?> }

private fun Map<String, Any?>.ids(key: String): List<Long> = (this[key] as? List<*>).orEmpty().mapNotNull(::asLong)

private fun Map<String, Any?>.text(key: String): String? = this[key]?.toString()

class MaxClient(val storage: KeyValueStorage, private val http: HttpClient) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** The server's WebSocket address: a setting, BuildConfig's placeholder until one is stored. */
    val serverUrl: String get() = storage.getString(SERVER_URL_KEY) ?: BuildConfig.MAX_SERVER_URL

    val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<MyMaxSettings> = _settings.asStateFlow()
    val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()
    val _messagesByChat = MutableStateFlow<Map<Long, List<MaxMessage>>>(emptyMap())
    val messagesByChat: StateFlow<Map<Long, List<MaxMessage>>> = _messagesByChat.asStateFlow()
    val _actionError = MutableStateFlow<String?>(null)
    val actionError: StateFlow<String?> = _actionError.asStateFlow()
    private val _chats = MutableStateFlow<List<MaxChat>>(emptyList())
    val chats: StateFlow<List<MaxChat>> = _chats.asStateFlow()
    private val _users = MutableStateFlow<Map<Long, MaxUser>>(emptyMap())
    val users: StateFlow<Map<Long, MaxUser>> = _users.asStateFlow()
    private val _currentUser = MutableStateFlow<MaxUser?>(null)
    val currentUser: StateFlow<MaxUser?> = _currentUser.asStateFlow()
    private val _authStep = MutableStateFlow<AuthStep>(AuthStep.PhoneInput)
    val authStep: StateFlow<AuthStep> = _authStep.asStateFlow()
    private val _savedAccounts = MutableStateFlow(loadAccounts())
    val savedAccounts: StateFlow<List<SavedAccount>> = _savedAccounts.asStateFlow()
    private val _typing = MutableStateFlow<Map<Long, Long>>(emptyMap())
    /** chatId to the user who is typing there. */
    val typing: StateFlow<Map<Long, Long>> = _typing.asStateFlow()
    private val _lastSeen = MutableStateFlow<Map<Long, Long>>(emptyMap())
    /** userId to the time the server last saw the user active. */
    val lastSeen: StateFlow<Map<Long, Long>> = _lastSeen.asStateFlow()
    private val _uploadingChats = MutableStateFlow<Set<Long>>(emptySet())
    /** The chats a picked file or a voice message is being uploaded to. */
    val uploadingChats: StateFlow<Set<Long>> = _uploadingChats.asStateFlow()
    /** Messages from others as they arrive, for notifications. */
    val incoming = MutableSharedFlow<MaxMessage>(extraBufferCapacity = 64)
    private val _deletedArchive = MutableStateFlow<List<ArchivedDeletedMessage>>(emptyList())
    /** The signed-in account's archive of deleted messages, newest deletion first. */
    val deletedArchive: StateFlow<List<ArchivedDeletedMessage>> = _deletedArchive.asStateFlow()

    val rawChatsCache: MutableMap<Long, Map<String, Any?>> = ConcurrentHashMap()
    private val lastMessages = ConcurrentHashMap<Long, MaxMessage>()
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<MaxFrame>>()
    private val seq = AtomicInteger(0)
    private var session: io.ktor.websocket.WebSocketSession? = null
    private var connection: Job? = null
    private val selfId get() = _currentUser.value?.id ?: 0L

    // ---- transport ----

    /** MaxFrameCodec reads seq as a signed 16-bit number, so it stays within 1..32767. */
    fun nextSeq(): Int = seq.getAndIncrement() % 0x7FFF + 1

    suspend fun sendRawFrame(frame: MaxFrame) {
        val s = session ?: throw MaxApiException("Нет соединения")
        s.outgoing.send(Frame.Binary(true, MaxFrameCodec.encode(frame)))
    }

    suspend fun sendRequest(opcode: Int, payload: Map<String, Any?>): MaxFrame {
        val id = nextSeq()
        val reply = CompletableDeferred<MaxFrame>()
        pending[id] = reply
        try {
            sendRawFrame(MaxFrame(0, id, opcode, payload))
            val frame = withTimeout(REQUEST_TIMEOUT_MS) { awaitFrame(reply) }
            if (frame.cmd == 3) throw MaxApiException(frame.payload?.text("message") ?: "Ошибка сервера")
            return frame
        } finally {
            pending.remove(id)
        }
    }

    fun failAllPending(reason: String) {
        pending.values.forEach { it.completeExceptionally(MaxApiException(reason)) }
        pending.clear()
    }

    /** Connects and keeps reconnecting until disconnect(); each connection starts with the handshake. */
    fun connect() {
        if (connection?.isActive == true) return
        connection = scope.launch {
            while (true) {
                _connectionStatus.value = ConnectionStatus.CONNECTING
                try {
                    http.webSocket(serverUrl) {
                        session = this
                        _connectionStatus.value = ConnectionStatus.HANDSHAKING
                        val reader = launch {
                            for (frame in incoming) if (frame is Frame.Binary) onFrame(MaxFrameCodec.decode(frame.readBytes()))
                        }
                        startHandshakeAndRestore(this@MaxClient)
                        _connectionStatus.value = ConnectionStatus.READY
                        val keepalive = launch { keepaliveLoop(this@MaxClient, this) }
                        reader.join()
                        keepalive.cancel()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                } finally {
                    session = null
                    startFailPending(this@MaxClient)
                    _connectionStatus.value = ConnectionStatus.DISCONNECTED
                }
                delay(RECONNECT_DELAY_MS)
            }
        }
    }

    fun disconnect() {
        connection?.cancel()
        connection = null
    }

    private suspend fun reconnect() {
        connection?.cancel()
        connection?.join()
        connection = null
        connect()
    }

    private fun onFrame(frame: MaxFrame) {
        if (frame.cmd != 0) {
            pending.remove(frame.seq)?.complete(frame)
            return
        }
        val p = frame.payload ?: return
        val chatId = asLong(p["chatId"]) ?: 0L
        when (frame.opcode) {
            MaxOpcode.MESSAGE_PUSH -> p.map("message")?.let { raw ->
                val message = parseMessage(chatId, raw, selfId)
                p.map("chat")?.let { rawChatsCache[chatId] = it }
                applyIncoming(chatId, message)
                if (p.map("chat") != null) rebuildChatsList() else updateChatLastMessage(chatId, message)
                if (!message.isOutgoing && !message.isEdited) incoming.tryEmit(message)
            }
            MaxOpcode.DELETE_PUSH -> markMessagesDeleted(chatId, p.ids("messageIds"))
            MaxOpcode.REACTION_PUSH -> asLong(p["messageId"])?.let { applyReactionUpdate(chatId, it, p.map("reactionInfo"), null, false) }
            MaxOpcode.CHAT_PUSH -> p.map("chat")?.let { raw ->
                val id = asLong(raw["id"]) ?: return
                if (selfId in raw.ids("participants")) rawChatsCache[id] = raw else rawChatsCache.remove(id)
                rebuildChatsList()
            }
            MaxOpcode.TYPING_PUSH -> asLong(p["userId"])?.let { userId ->
                _typing.update { it + (chatId to userId) }
                scope.launch { delay(TYPING_MS); _typing.update { if (it[chatId] == userId) it - chatId else it } }
            }
            MaxOpcode.PRESENCE_PUSH -> asLong(p["userId"])?.let { userId -> noteLastSeen(userId, p["lastSeen"]) }
        }
    }

    // ---- session ----

    /** HELLO, then LOGIN with the stored token when there is one. */
    suspend fun performHandshakeAndRestore() {
        val deviceId = storage.getString(DEVICE_KEY) ?: randomUuid().also { storage.putString(DEVICE_KEY, it) }
        sendRequest(MaxOpcode.HELLO, mapOf(
            "deviceId" to deviceId, "appVersion" to BuildConfig.VERSION_NAME,
            "timezone" to platformTimezone(), "osVersion" to platformOsVersion(), "screen" to platformScreenSpec(),
        ))
        val token = storage.getString(TOKEN_KEY)
        if (token == null) {
            if (_authStep.value == AuthStep.Authenticated) _authStep.value = AuthStep.PhoneInput
            return
        }
        try {
            applyLogin(sendRequest(MaxOpcode.LOGIN, mapOf("token" to token)).payload.orEmpty(), token)
        } catch (e: MaxApiException) {
            storage.putString(TOKEN_KEY, null)
            _authStep.value = AuthStep.PhoneInput
            _actionError.value = e.message
        }
    }

    private fun applyLogin(p: Map<String, Any?>, token: String) {
        val me = parseUser(p.map("profile") ?: return)
        _currentUser.value = me
        _users.value = p.maps("contacts").map(::parseUser).associateBy { it.id } + (me.id to me)
        rawChatsCache.clear()
        p.maps("chats").forEach { raw -> asLong(raw["id"])?.let { rawChatsCache[it] = raw } }
        rebuildChatsList()
        _deletedArchive.value = loadArchive(me.id)
        _deletedArchive.value.map { it.chatId }.toSet().forEach(::restoreArchive)
        storage.putString(TOKEN_KEY, token)
        saveAccounts(_savedAccounts.value.filter { it.userId != me.id }.map { it.copy(isCurrent = false) } + SavedAccount(me.id, me.displayName, true), me.id to token)
        _authStep.value = AuthStep.Authenticated
    }

    private suspend fun authRequest(opcode: Int, payload: Map<String, Any?>): Map<String, Any?>? = try {
        _actionError.value = null
        sendRequest(opcode, payload).payload.orEmpty()
    } catch (e: Throwable) {
        _actionError.value = e.message ?: "Ошибка входа"
        null
    }

    fun requestCode(phone: String, isResend: Boolean = false) = scope.launch {
        val p = authRequest(MaxOpcode.AUTH_START, mapOf("phone" to phone)) ?: return@launch
        val captcha = p.text("captchaUrl")
        _authStep.value = if (captcha != null) AuthStep.CaptchaChallenge(phone, captcha, isResend) else codeStep(phone, p)
    }

    fun submitCaptcha(token: String) = scope.launch {
        val step = _authStep.value as? AuthStep.CaptchaChallenge ?: return@launch
        val p = authRequest(MaxOpcode.AUTH_CAPTCHA, mapOf("phone" to step.phone, "captchaToken" to token)) ?: return@launch
        _authStep.value = codeStep(step.phone, p)
    }

    private fun codeStep(phone: String, p: Map<String, Any?>) = AuthStep.CodeInput(
        phone, p.text("verifyToken").orEmpty(), asInt(p["codeLength"]) ?: 6, System.currentTimeMillis() + (asLong(p["resendInMs"]) ?: 0L),
    )

    fun submitCode(code: String) = scope.launch {
        val step = _authStep.value as? AuthStep.CodeInput ?: return@launch
        val p = authRequest(MaxOpcode.AUTH_CODE, mapOf("verifyToken" to step.verifyToken, "code" to code)) ?: return@launch
        val trackId = p.text("passwordTrackId")
        if (trackId != null) _authStep.value = AuthStep.PasswordInput(trackId, p.text("hint")) else finishLogin(p)
    }

    fun submitPassword(password: String) = scope.launch {
        val step = _authStep.value as? AuthStep.PasswordInput ?: return@launch
        authRequest(MaxOpcode.AUTH_PASSWORD, mapOf("trackId" to step.trackId, "password" to password))?.let { finishLogin(it) }
    }

    /** Shows the QR and polls until another device confirms it or it expires. */
    fun startQrLogin() = scope.launch {
        _authStep.value = AuthStep.QrLogin("", "", 0L, isLoading = true)
        val p = authRequest(MaxOpcode.QR_START, emptyMap()) ?: run { _authStep.value = AuthStep.PhoneInput; return@launch }
        val step = AuthStep.QrLogin(p.text("trackId").orEmpty(), p.text("qrLink").orEmpty(), asLong(p["expiresAt"]) ?: 0L)
        _authStep.value = step
        while (_authStep.value == step && System.currentTimeMillis() < step.expiresAtMs) {
            delay(QR_POLL_MS)
            val reply = authRequest(MaxOpcode.QR_POLL, mapOf("trackId" to step.trackId)) ?: break
            if (reply.text("token") != null) return@launch finishLogin(reply)
        }
        if (_authStep.value == step) _authStep.value = AuthStep.PhoneInput
    }

    fun cancelLogin() {
        _authStep.value = AuthStep.PhoneInput
    }

    /** The new token replaces the stored one and the session is restored through LOGIN. */
    private suspend fun finishLogin(p: Map<String, Any?>) {
        val token = p.text("token") ?: return
        authRequest(MaxOpcode.LOGIN, mapOf("token" to token))?.let { applyLogin(it, token) }
    }

    fun logout() = scope.launch {
        runCatching { sendRequest(MaxOpcode.LOGOUT, emptyMap()) }
        forgetAccount(selfId)
    }

    // ---- saved accounts ----

    private fun loadAccounts(): List<SavedAccount> {
        val current = storage.getString(CURRENT_ACCOUNT_KEY)?.toLongOrNull()
        return storage.getString(ACCOUNTS_KEY).orEmpty().lines().mapNotNull { line ->
            val (id, name) = line.split('|', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            id.toLongOrNull()?.let { SavedAccount(it, name, it == current) }
        }
    }

    private fun saveAccounts(accounts: List<SavedAccount>, token: Pair<Long, String>? = null) {
        token?.let { (id, value) -> storage.putString("$ACCOUNT_TOKEN_KEY$id", value) }
        storage.putString(ACCOUNTS_KEY, accounts.joinToString("\n") { "${it.userId}|${it.displayName.replace('\n', ' ')}" })
        storage.putString(CURRENT_ACCOUNT_KEY, accounts.firstOrNull { it.isCurrent }?.userId?.toString())
        _savedAccounts.value = accounts
    }

    /** The active account's chats, messages and users go; the saved accounts stay. */
    fun clearActiveAccountData() {
        rawChatsCache.clear()
        lastMessages.clear()
        _chats.value = emptyList()
        _messagesByChat.value = emptyMap()
        _users.value = emptyMap()
        _typing.value = emptyMap()
        _lastSeen.value = emptyMap()
        _deletedArchive.value = emptyList()
        _currentUser.value = null
    }

    /** Logs in once more while the other accounts stay saved. */
    fun addAccount() {
        clearActiveAccountData()
        storage.putString(TOKEN_KEY, null)
        saveAccounts(_savedAccounts.value.map { it.copy(isCurrent = false) })
        _authStep.value = AuthStep.PhoneInput
    }

    suspend fun switchAccount(userId: Long) {
        val token = storage.getString("$ACCOUNT_TOKEN_KEY$userId") ?: return
        clearActiveAccountData()
        storage.putString(TOKEN_KEY, token)
        saveAccounts(_savedAccounts.value.map { it.copy(isCurrent = it.userId == userId) })
        reconnect()
        awaitReadyStatus(this)
    }

    fun forgetAccount(userId: Long) {
        storage.putString("$ACCOUNT_TOKEN_KEY$userId", null)
        saveAccounts(_savedAccounts.value.filter { it.userId != userId })
        if (userId == selfId) {
            clearActiveAccountData()
            storage.putString(TOKEN_KEY, null)
            _authStep.value = AuthStep.PhoneInput
        }
    }

    // ---- settings ----

    fun updateSettings(transform: (MyMaxSettings) -> MyMaxSettings) {
        _settings.update(transform)
        saveSettings(_settings.value)
    }

    private fun loadSettings(): MyMaxSettings {
        val d = MyMaxSettings()
        val j = storage.getString(SETTINGS_KEY)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        fun flag(key: String, default: Boolean) = j.optBoolean(key, default)
        fun number(key: String, default: Float) = j.optDouble(key, default.toDouble()).toFloat()
        return MyMaxSettings(
            ghostMode = flag("ghostMode", d.ghostMode),
            antiDelete = flag("antiDelete", d.antiDelete),
            showEditHistory = flag("showEditHistory", d.showEditHistory),
            notificationsEnabled = flag("notificationsEnabled", d.notificationsEnabled),
            notificationSoundEnabled = storage.getBoolean(NOTIFICATION_SOUND_KEY, d.notificationSoundEnabled),
            backgroundService = flag("backgroundService", d.backgroundService),
            batterySaver = flag("batterySaver", d.batterySaver),
            themePreset = ThemePreset.fromId(j.optString("themePreset", d.themePreset.id)),
            wallpaperPath = storage.getString("mymax_wallpaper_path"),
            wallpaperIsVideo = storage.getBoolean("mymax_wallpaper_is_video", d.wallpaperIsVideo),
            wallpaperDim = number("wallpaperDim", d.wallpaperDim),
            language = MyMaxLanguage.fromId(j.optString("language", d.language.id)),
            accentPreset = AccentPreset.fromId(j.optString("accentPreset", d.accentPreset.id)),
            customAccentHex = j.optString("customAccentHex", d.customAccentHex),
            chatDensity = ChatDensity.fromId(j.optString("chatDensity", d.chatDensity.id)),
            bubbleStyle = MessageBubbleStyle.fromId(j.optString("bubbleStyle", d.bubbleStyle.id)),
            bubbleRadiusDp = number("bubbleRadiusDp", d.bubbleRadiusDp),
            messageFontScale = number("messageFontScale", d.messageFontScale),
            showSenderAvatars = flag("showSenderAvatars", d.showSenderAvatars),
            showMessageTimestamps = flag("showMessageTimestamps", d.showMessageTimestamps),
            reduceMotion = flag("reduceMotion", d.reduceMotion),
            navigationStyle = NavigationStyle.entries.firstOrNull { it.name == j.optString("navigationStyle") } ?: d.navigationStyle,
            interfaceAppearance = InterfaceAppearanceStore(storage).load(),
        )
    }

    private fun saveSettings(s: MyMaxSettings) {
        storage.putString(SETTINGS_KEY, JSONObject()
            .put("ghostMode", s.ghostMode).put("antiDelete", s.antiDelete).put("showEditHistory", s.showEditHistory)
            .put("notificationsEnabled", s.notificationsEnabled).put("backgroundService", s.backgroundService)
            .put("batterySaver", s.batterySaver).put("themePreset", s.themePreset.id).put("wallpaperDim", s.wallpaperDim.toDouble())
            .put("language", s.language.id).put("accentPreset", s.accentPreset.id).put("customAccentHex", s.customAccentHex)
            .put("chatDensity", s.chatDensity.id).put("bubbleStyle", s.bubbleStyle.id).put("bubbleRadiusDp", s.bubbleRadiusDp.toDouble())
            .put("messageFontScale", s.messageFontScale.toDouble()).put("showSenderAvatars", s.showSenderAvatars)
            .put("showMessageTimestamps", s.showMessageTimestamps).put("reduceMotion", s.reduceMotion)
            .put("navigationStyle", s.navigationStyle.name).toString())
        storage.putBoolean(NOTIFICATION_SOUND_KEY, s.notificationSoundEnabled)
        storage.putString("mymax_wallpaper_path", s.wallpaperPath)
        storage.putBoolean("mymax_wallpaper_is_video", s.wallpaperIsVideo)
        InterfaceAppearanceStore(storage).save(s.interfaceAppearance)
    }

    // ---- parsing ----

    /** The user's lastSeen, when the server gives it, is kept in lastSeen. */
    fun parseUser(raw: Map<String, Any?>) = MaxUser(
        asLong(raw["id"]) ?: 0L, raw.text("firstName").orEmpty(), raw.text("lastName").orEmpty(),
        raw.text("phone"), raw.text("avatarUrl"), raw.text("description"),
    ).also { noteLastSeen(it.id, raw["lastSeen"]) }

    private fun noteLastSeen(userId: Long, seen: Any?) {
        asLong(seen)?.let { ms -> _lastSeen.update { it + (userId to ms) } }
    }

    fun parseMessage(chatId: Long, raw: Map<String, Any?>, selfId: Long): MaxMessage {
        val sender = asLong(raw["sender"]) ?: 0L
        val attachments = raw.maps("attaches").map(::parseAttachment)
        val link = raw.map("link")
        val linked = link?.map("message")
        val forward = link?.text("type") == "FORWARD"
        val (reactions, yours) = parseReactionInfoMap(raw.map("reactionInfo"))
        return MaxMessage(
            id = asLong(raw["id"]) ?: 0L,
            cid = asLong(raw["cid"]) ?: 0L,
            chatId = asLong(raw["chatId"]) ?: chatId,
            senderId = sender,
            timeMs = asLong(raw["time"]) ?: 0L,
            text = raw.text("text").orEmpty(),
            attachSummary = attachments.firstOrNull()?.let(::attachSummary),
            attachments = attachments,
            replyPreview = linked?.let { MaxReplyPreview(asLong(it["id"]) ?: 0L, asLong(it["sender"]) ?: 0L, it.text("text").orEmpty(), forward) },
            forwardedFromSenderId = if (forward) linked?.let { asLong(it["sender"]) } else null,
            reactions = reactions,
            yourReaction = yours,
            isOutgoing = sender == selfId,
            isEdited = raw["status"] == "EDITED",
            isDeleted = raw["status"] == "REMOVED",
            readByUserIds = raw.ids("readBy").toSet(),
            commentsCount = asInt(raw["commentsCount"]),
            postButtons = raw.maps("buttons").map { MaxPostButton(it.text("title").orEmpty(), it.text("url")) },
        )
    }

    private fun parseAttachment(a: Map<String, Any?>): MaxAttachment = when (a["_type"]) {
        "PHOTO" -> MaxAttachment.Photo(a.text("url").orEmpty(), asInt(a["width"]) ?: 0, asInt(a["height"]) ?: 0)
        "STICKER" -> MaxAttachment.Sticker(a.text("url"), a.text("animationUrl"))
        "VIDEO" -> MaxAttachment.VideoAttach(asLong(a["videoId"]) ?: 0L, a.text("thumbnail"), a.text("token"), durationMs = asLong(a["duration"]) ?: 0L)
        "FILE" -> MaxAttachment.FileAttach(asLong(a["fileId"]) ?: 0L, a.text("name").orEmpty(), asLong(a["size"]) ?: 0L)
        "AUDIO" -> MaxAttachment.AudioAttach(asLong(a["audioId"]) ?: 0L, a.text("url"), asLong(a["duration"]) ?: 0L)
        "POLL" -> parseMaxPollAttachment(a)
        else -> MaxAttachment.Other(a.text("_type") ?: "Вложение")
    }

    private fun attachSummary(a: MaxAttachment): String = when (a) {
        is MaxAttachment.Photo -> "Фото"
        is MaxAttachment.Sticker -> "Стикер"
        is MaxAttachment.VideoAttach -> "Видео"
        is MaxAttachment.FileAttach -> a.name
        is MaxAttachment.AudioAttach -> "Голосовое сообщение"
        is MaxAttachment.PollAttach -> a.title
        is MaxAttachment.Other -> a.label
    }

    private fun parseChat(raw: Map<String, Any?>): MaxChat {
        val id = asLong(raw["id"]) ?: 0L
        val last = raw.map("lastMessage")?.let { parseMessage(id, it, selfId) }
        val newer = lastMessages[id]?.takeIf { last == null || it.timeMs >= last.timeMs }
        return MaxChat(
            id = id,
            type = raw.text("type") ?: "CHAT",
            title = raw.text("title").orEmpty(),
            description = raw.text("description"),
            participantsCount = raw.ids("participants").size,
            avatarUrl = raw.text("avatarUrl"),
            peerId = asLong(raw["peerId"]),
            lastMessage = newer ?: last,
            pinnedMessage = raw.map("pinnedMessage")?.let { parseMessage(id, it, selfId) },
            lastEventTimeMs = maxOf(asLong(raw["lastEventTime"]) ?: 0L, newer?.timeMs ?: 0L),
            unreadCount = asInt(raw["unread"]) ?: 0,
            canWrite = raw["canWrite"] != false,
            isPinned = asBoolean(raw["pinned"]),
            isMuted = asBoolean(raw["muted"]),
            participantIds = raw.ids("participants"),
            ownerId = asLong(raw["owner"]),
            adminIds = raw.ids("admins"),
            commentsEnabled = asBoolean(raw["commentsEnabled"]),
            canEditProfile = asLong(raw["owner"]) == selfId || selfId in raw.ids("admins"),
        )
    }

    /** Pinned chats first, then the newest. */
    fun rebuildChatsList() {
        _chats.value = rawChatsCache.values.map(::parseChat).sortedWith(ChatPinnedThenLastEventComparator(ChatPinnedDescendingComparator()))
    }

    fun updateChatLastMessage(chatId: Long, message: MaxMessage) {
        lastMessages[chatId] = message
        rebuildChatsList()
    }

    // ---- messages ----

    private fun updateMessages(chatId: Long, transform: (List<MaxMessage>) -> List<MaxMessage>) =
        _messagesByChat.update { it + (chatId to transform(it[chatId].orEmpty())) }

    /** A known id is an edit (its earlier text kept while showEditHistory is on); else it is added. */
    private fun applyIncoming(chatId: Long, message: MaxMessage) = updateMessages(chatId) { list ->
        val old = list.firstOrNull { it.id == message.id || (message.cid != 0L && it.cid == message.cid && it.isPending) }
        when {
            old == null -> (list + message).sortedWith(MessageTimeComparator())
            old.isPending -> list.map { if (it === old) message else it }
            else -> list.map {
                if (it !== old) it else message.copy(
                    editHistory = if (_settings.value.showEditHistory && old.text != message.text) old.editHistory + old.text else old.editHistory,
                )
            }
        }
    }

    /** While antiDelete is on, messages deleted by others stay, marked deleted; the user's own go. */
    fun markMessagesDeleted(chatId: Long, messageIds: List<Long>) {
        val keep = _settings.value.antiDelete
        val archived = _messagesByChat.value[chatId].orEmpty().filter { it.id in messageIds && !it.isDeleted && !it.isOutgoing }
        if (keep && archived.isNotEmpty()) scope.launch { archive(chatId, archived) }
        updateMessages(chatId) { list ->
            list.filterNot { it.id in messageIds && (!keep || it.isOutgoing) }
                .map { if (it.id in messageIds) it.copy(isDeleted = true) else it }.sortedWith(MarkMessagesDeletedComparator())
        }
    }

    // ---- deleted archive ----

    /** Keeps the deleted messages in the archive, their photos and videos copied with saveArchivedMedia. */
    private suspend fun archive(chatId: Long, messages: List<MaxMessage>) {
        val owner = selfId
        val title = _chats.value.firstOrNull { it.id == chatId }?.title.orEmpty()
        val added = messages.map { m ->
            val media = m.attachments.map { a ->
                when (a) {
                    is MaxAttachment.Photo -> a.copy(localUrl = archiveMedia(owner, a.url, false))
                    is MaxAttachment.VideoAttach -> a.copy(
                        localUrl = archiveMedia(owner, runCatching { videoUrl(chatId, m.id, a.videoId, a.token.orEmpty()) }.getOrNull(), true),
                        localThumbnailUrl = archiveMedia(owner, a.thumbnailUrl, false),
                    )
                    else -> a
                }
            }
            ArchivedDeletedMessage(m.id, chatId, title, _users.value[m.senderId]?.displayName.orEmpty(), m.text, m.attachSummary, m.timeMs, System.currentTimeMillis(), m.senderId, m.isOutgoing, media)
        }
        if (owner != selfId) return
        _deletedArchive.update { (added + it).sortedWith(ArchiveDeletionByDeletedAtComparator()) }
        saveArchive(owner)
    }

    /** The media read over http (at most ARCHIVE_MEDIA_LIMIT bytes) and saved locally; null when that fails. */
    private suspend fun archiveMedia(owner: Long, url: String?, video: Boolean): String? = runCatching {
        http.prepareGet(url!!).execute { readArchiveMediaBytes(it, ARCHIVE_MEDIA_LIMIT, video) }
            ?.takeIf { it.size <= ARCHIVE_MEDIA_LIMIT }?.let { saveArchivedMedia(owner, it, video) }
    }.getOrNull()

    /** Archived messages of the chat that the server no longer has (or has only as removed) come back, marked deleted. */
    fun restoreArchive(chatId: Long) {
        val archived = _deletedArchive.value.filter { it.chatId == chatId }.distinctBy { it.messageId }
        if (archived.isEmpty()) return
        updateMessages(chatId) { list ->
            val back = archived.filter { a -> list.none { it.id == a.messageId && !it.isDeleted } }.map {
                MaxMessage(it.messageId, 0L, chatId, it.senderId, it.timeMs, it.text, it.attachSummary, it.attachments, isOutgoing = it.outgoing, isDeleted = true)
            }
            (list.filterNot { m -> back.any { it.id == m.id } } + back).sortedWith(RestoreArchiveComparator())
        }
    }

    /** Clear all: the records and their saved media go. */
    fun clearDeletedArchive() {
        _deletedArchive.value.flatMap { it.attachments }.forEach { a ->
            when (a) {
                is MaxAttachment.Photo -> a.localUrl?.let(::removeArchivedMedia)
                is MaxAttachment.VideoAttach -> listOfNotNull(a.localUrl, a.localThumbnailUrl).forEach(::removeArchivedMedia)
                else -> {}
            }
        }
        _deletedArchive.value = emptyList()
        saveArchive(selfId)
    }

    /** One JSON object a record; the attachments sit in one field through ArchivedMediaCodec. */
    private fun loadArchive(owner: Long): List<ArchivedDeletedMessage> = runCatching {
        val array = JSONArray(storage.getString("$ARCHIVE_KEY$owner") ?: "[]")
        (0 until array.length()).map { i ->
            array.getJSONObject(i).run {
                ArchivedDeletedMessage(
                    getLong("messageId"), getLong("chatId"), optString("chatTitle"), optString("senderName"), optString("text"),
                    optString("attachSummary").ifEmpty { null }, getLong("timeMs"), getLong("deletedAtMs"), optLong("senderId"),
                    optBoolean("outgoing"), ArchivedMediaCodec.decode(optString("attachments")),
                )
            }
        }
    }.getOrDefault(emptyList())

    private fun saveArchive(owner: Long) {
        storage.putString("$ARCHIVE_KEY$owner", _deletedArchive.value.takeIf { it.isNotEmpty() }?.let { items ->
            JSONArray(items.map {
                JSONObject().put("messageId", it.messageId).put("chatId", it.chatId).put("chatTitle", it.chatTitle).put("senderName", it.senderName)
                    .put("text", it.text).put("attachSummary", it.attachSummary).put("timeMs", it.timeMs).put("deletedAtMs", it.deletedAtMs)
                    .put("senderId", it.senderId).put("outgoing", it.outgoing).put("attachments", ArchivedMediaCodec.encode(it.attachments))
            }).toString()
        })
    }

    fun markPendingMessageSent(chatId: Long, cid: Long) =
        updateMessages(chatId) { list -> list.map { if (it.cid == cid && it.isPending) it.copy(isPending = false) else it } }

    fun markPendingMessageFailed(chatId: Long, cid: Long) =
        updateMessages(chatId) { list -> list.map { if (it.cid == cid && it.isPending) it.copy(isPending = false, isFailed = true) else it } }

    fun replacePendingMessage(chatId: Long, cid: Long, message: MaxMessage) = updateMessages(chatId) { list ->
        (list.filterNot { it.cid == cid || it.id == message.id } + message).sortedWith(ReplacePendingMessageComparator())
    }

    /** Adds a pending copy at once; sendOutgoingMessage then marks it sent or failed. */
    fun sendMessage(chatId: Long, text: String, replyToMessageId: Long?) {
        val cid = System.currentTimeMillis()
        val reply = replyToMessageId?.let { id -> _messagesByChat.value[chatId]?.firstOrNull { it.id == id } }
        updateMessages(chatId) {
            it + MaxMessage(
                id = -cid, cid = cid, chatId = chatId, senderId = selfId, timeMs = cid, text = text, attachSummary = null,
                replyPreview = reply?.let { r -> MaxReplyPreview(r.id, r.senderId, r.text) }, isOutgoing = true, isPending = true,
            )
        }
        scope.launch { sendOutgoingMessage(cid, text, replyToMessageId, chatId, selfId) }
    }

    private fun act(fallback: String, block: suspend () -> Unit) = scope.launch {
        try {
            block()
        } catch (e: Throwable) {
            _actionError.value = e.message ?: fallback
        }
    }

    fun clearActionError() {
        _actionError.value = null
    }

    fun editMessage(chatId: Long, messageId: Long, text: String) = act("Не удалось изменить сообщение") {
        sendRequest(MaxOpcode.MSG_EDIT, mapOf("chatId" to chatId, "messageId" to messageId, "text" to text)).payload?.map("message")
            ?.let { applyIncoming(chatId, parseMessage(chatId, it, selfId)) }
    }

    fun deleteMessages(chatId: Long, messageIds: List<Long>, forAll: Boolean) = act("Не удалось удалить сообщения") {
        sendRequest(MaxOpcode.MSG_DELETE, mapOf("chatId" to chatId, "messageIds" to messageIds, "forMe" to !forAll))
        updateMessages(chatId) { list -> list.filterNot { it.id in messageIds } }
    }

    /** The selected messages go out oldest first, to each target chat. */
    fun forwardMessages(fromChatId: Long, messageIds: List<Long>, targetChatIds: List<Long>) = act("Не удалось переслать") {
        val ordered = _messagesByChat.value[fromChatId].orEmpty().filter { it.id in messageIds }.sortedWith(ForwardMessagesComparator()).map { it.id }
        for (target in targetChatIds) {
            sendRequest(MaxOpcode.FORWARD, mapOf("fromChatId" to fromChatId, "messageIds" to ordered, "toChatId" to target)).payload
                ?.maps("messages")?.forEach { applyIncoming(target, parseMessage(target, it, selfId)); updateChatLastMessage(target, parseMessage(target, it, selfId)) }
        }
    }

    suspend fun requestChatSubscription(chatId: Long, subscribe: Boolean) {
        runCatching { sendRawFrame(MaxFrame(0, nextSeq(), MaxOpcode.SUBSCRIBE, mapOf("chatId" to chatId, "subscribe" to subscribe))) }
    }

    fun openChat(previousChatId: Long?, chatId: Long) = act("Не удалось загрузить историю") {
        openChatAndSyncSubscriptions(previousChatId, chatId)
    }

    /** The newest page replaces what is loaded; pending and failed copies stay. */
    suspend fun loadChatHistory(chatId: Long) {
        val page = history(chatId, null)
        updateMessages(chatId) { list ->
            val newest = page.maxOfOrNull { it.id } ?: 0L
            val kept = list.filter { it.isPending || it.isFailed || it.id > newest || (it.isDeleted && page.none { p -> p.id == it.id }) }
            (page.map { p -> list.firstOrNull { it.id == p.id }?.let { p.copy(editHistory = it.editHistory) } ?: p } + kept).sortedWith(MessageTimeComparator())
        }
        restoreArchive(chatId)
    }

    suspend fun loadOlderHistory(chatId: Long) {
        val first = _messagesByChat.value[chatId]?.firstOrNull { it.id > 0 } ?: return
        val page = history(chatId, first.id)
        updateMessages(chatId) { list -> (page.filter { p -> list.none { it.id == p.id } } + list).sortedWith(MessageTimeComparator()) }
    }

    private suspend fun history(chatId: Long, before: Long?): List<MaxMessage> =
        sendRequest(MaxOpcode.HISTORY, mapOf("chatId" to chatId, "before" to before, "count" to HISTORY_PAGE)).payload
            ?.maps("messages").orEmpty().map { parseMessage(chatId, it, selfId) }

    /** Nothing is marked while ghostMode is on, and only others' delivered messages count. */
    fun canMarkRead(message: MaxMessage): Boolean =
        !_settings.value.ghostMode && !message.isOutgoing && message.id > 0 && !message.isPending && !message.isDeleted

    fun markRead(chatId: Long) {
        val latest = _messagesByChat.value[chatId]?.lastOrNull(LatestFromListPredicate(this))
            ?: _chats.value.firstOrNull { it.id == chatId }?.lastMessage?.takeIf(CachedLatestForReadPredicate(this))
            ?: return
        act("Не удалось отметить прочитанным") {
            sendRequest(MaxOpcode.MARK_READ, mapOf("chatId" to chatId, "messageId" to latest.id))
            rawChatsCache[chatId]?.let { rawChatsCache[chatId] = it + ("unread" to 0) }
            rebuildChatsList()
        }
    }

    fun sendTyping(chatId: Long) {
        scope.launch { runCatching { sendRawFrame(MaxFrame(0, nextSeq(), MaxOpcode.TYPING, mapOf("chatId" to chatId))) } }
    }

    // ---- reactions and polls ----

    /** The same emoji again removes it; the counters change at once and come back from the server. */
    fun toggleReaction(chatId: Long, messageId: Long, reaction: String) {
        val message = _messagesByChat.value[chatId]?.firstOrNull { it.id == messageId } ?: return
        val remove = message.yourReaction?.let(::normalizeReaction) == normalizeReaction(reaction)
        applyReactionUpdate(chatId, messageId, null, reaction, remove)
        scope.launch { toggleReactionUpdate(remove, chatId, messageId, reaction, message.reactions, message.yourReaction) }
    }

    /** Without info, the user's own reaction moves locally: off the old emoji, onto the new one. */
    fun applyReactionUpdate(chatId: Long, messageId: Long, info: Map<String, Any?>?, reaction: String?, remove: Boolean) =
        updateMessages(chatId) { list ->
            list.map { m ->
                if (m.id != messageId) return@map m
                if (info != null) {
                    val (counters, yours) = parseReactionInfoMap(info)
                    return@map m.copy(reactions = counters, yourReaction = if (info.containsKey("yourReaction")) yours else if (remove) null else reaction ?: m.yourReaction)
                }
                var counters = m.reactions
                m.yourReaction?.let { old -> counters = counters.map { if (it.reaction == old) it.copy(count = it.count - 1) else it } }
                val next = if (remove) null else reaction
                next?.let { r -> counters = if (counters.any { it.reaction == r }) counters.map { if (it.reaction == r) it.copy(count = it.count + 1) else it } else counters + MaxReactionCounter(r, 1) }
                m.copy(reactions = counters.filter { it.count > 0 }, yourReaction = next)
            }
        }

    suspend fun reactionUsers(chatId: Long, messageId: Long, reaction: String): List<Long> =
        sendRequest(MaxOpcode.REACTION_USERS, mapOf("chatId" to chatId, "messageId" to messageId, "reaction" to reaction)).payload.orEmpty().ids("userIds")

    fun votePoll(chatId: Long, messageId: Long, answerIds: List<Long>) = act("Не удалось проголосовать") {
        sendRequest(MaxOpcode.POLL_VOTE, mapOf("chatId" to chatId, "messageId" to messageId, "answerIds" to answerIds)).payload?.map("message")
            ?.let { applyIncoming(chatId, parseMessage(chatId, it, selfId)) }
    }

    // ---- attachments ----

    /** Sends a picked file as a message of its kind: PHOTO, FILE, AUDIO or VIDEO. */
    fun sendFile(chatId: Long, file: PickedFile, kind: String) = act("Не удалось отправить файл") {
        _uploadingChats.update { it + chatId }
        val p = try {
            sendRequest(MaxOpcode.UPLOAD, mapOf("chatId" to chatId, "cid" to System.currentTimeMillis(), "name" to file.name, "mime" to file.mimeType, "bytes" to file.bytes, "kind" to kind)).payload.orEmpty()
        } finally {
            _uploadingChats.update { it - chatId }
        }
        val message = parseMessage(chatId, p.map("message") ?: return@act, selfId)
        applyIncoming(chatId, message)
        p.map("chat")?.let { rawChatsCache[chatId] = it; rebuildChatsList() } ?: updateChatLastMessage(chatId, message)
    }

    suspend fun fileUrl(chatId: Long, messageId: Long, fileId: Long): String? =
        sendRequest(MaxOpcode.FILE_URL, mapOf("chatId" to chatId, "messageId" to messageId, "fileId" to fileId)).payload?.text("url")

    suspend fun videoUrl(chatId: Long, messageId: Long, videoId: Long, token: String): String? =
        sendRequest(MaxOpcode.VIDEO_URL, mapOf("chatId" to chatId, "messageId" to messageId, "videoId" to videoId, "token" to token)).payload?.text("url")

    /** A page of a channel post's comments, oldest first; before pages back from that comment. */
    suspend fun loadChannelComments(chatId: Long, messageId: Long, before: Long?): List<MaxMessage> =
        sendRequest(MaxOpcode.COMMENTS, mapOf("chatId" to chatId, "messageId" to messageId, "before" to before, "count" to COMMENTS_PAGE)).payload
            ?.maps("messages").orEmpty().map { parseMessage(chatId, it, selfId) }.sortedWith(LoadChannelCommentsComparator())

    // ---- chats ----

    /** The members become known users and the chat's participant list. */
    fun loadChatMembers(chatId: Long) {
        act("Не удалось загрузить участников") {
            val members = sendRequest(MaxOpcode.MEMBERS, mapOf("chatId" to chatId)).payload?.maps("members").orEmpty().map(::parseUser)
            _users.update { it + members.associateBy { u -> u.id } }
            rawChatsCache[chatId]?.let { rawChatsCache[chatId] = it + ("participants" to members.map { u -> u.id }) }
            rebuildChatsList()
        }
    }

    private suspend fun changeChat(chatId: Long, change: Map<String, Any?>) {
        sendRequest(MaxOpcode.CHAT_UPDATE, mapOf("chatId" to chatId) + change).payload?.map("chat")?.let { rawChatsCache[chatId] = it }
        rebuildChatsList()
    }

    fun setChatMuted(chatId: Long, muted: Boolean) = act("Не удалось изменить чат") { changeChat(chatId, mapOf("muted" to muted)) }

    fun setChatPinned(chatId: Long, pinned: Boolean) = act("Не удалось изменить чат") { changeChat(chatId, mapOf("pinned" to pinned)) }

    suspend fun editChat(chatId: Long, title: String, description: String) = changeChat(chatId, mapOf("title" to title, "description" to description))

    suspend fun leaveChat(chatId: Long) {
        sendRequest(MaxOpcode.CHAT_LEAVE, mapOf("chatId" to chatId))
        rawChatsCache.remove(chatId)
        _messagesByChat.update { it - chatId }
        rebuildChatsList()
    }

    /** A group or channel; with one participant and no title, the dialog with that user. Gives its id. */
    suspend fun createChat(title: String, isChannel: Boolean, participantIds: List<Long>): Long {
        val raw = sendRequest(MaxOpcode.CHAT_CREATE, mapOf("title" to title, "channel" to isChannel, "participantIds" to participantIds)).payload?.map("chat")
            ?: throw MaxApiException("Не удалось создать чат")
        val id = asLong(raw["id"]) ?: 0L
        rawChatsCache[id] = raw
        rebuildChatsList()
        return id
    }

    suspend fun search(query: String): Pair<List<MaxChat>, List<MaxMessage>> {
        val p = sendRequest(MaxOpcode.SEARCH, mapOf("query" to query)).payload.orEmpty()
        return p.maps("chats").map(::parseChat) to p.maps("messages").map { parseMessage(0L, it, selfId) }
    }

    suspend fun searchChatMessages(chatId: Long, query: String): List<MaxMessage> =
        sendRequest(MaxOpcode.SEARCH, mapOf("query" to query, "chatId" to chatId)).payload?.maps("messages").orEmpty().map { parseMessage(chatId, it, selfId) }

    // ---- profiles ----

    suspend fun loadUser(userId: Long): MaxUser {
        val user = sendRequest(MaxOpcode.CONTACTS, mapOf("ids" to listOf(userId))).payload?.maps("contacts")?.firstOrNull()?.let(::parseUser)
            ?: throw MaxApiException("Пользователь не найден")
        _users.update { it + (user.id to user) }
        return user
    }

    suspend fun loadMyProfile(ownerId: Long): MaxUser = loadUser(ownerId)

    suspend fun profileDescription(userId: Long): String? = loadUser(userId).description

    suspend fun updateProfile(firstName: String, lastName: String, description: String, photo: PickedFile?) {
        val payload = mapOf(
            "firstName" to firstName, "lastName" to lastName, "description" to description,
            "photo" to photo?.let { mapOf("name" to it.name, "mime" to it.mimeType, "bytes" to it.bytes) },
        )
        val me = parseUser(sendRequest(MaxOpcode.PROFILE_UPDATE, payload).payload?.map("profile") ?: throw MaxApiException("Профиль не сохранён"))
        _currentUser.value = me
        _users.update { it + (me.id to me) }
    }

    suspend fun changeMyProfileDescription(ownerId: Long, transform: (String) -> String) {
        val me = loadMyProfile(ownerId)
        updateProfile(me.firstName, me.lastName, transform(me.description.orEmpty()), null)
    }

    companion object {
        const val SERVER_URL_KEY = "mymax_server_url"
        private const val TOKEN_KEY = "mymax_token"
        private const val DEVICE_KEY = "mymax_device_id"
        private const val ACCOUNTS_KEY = "mymax_accounts"
        private const val CURRENT_ACCOUNT_KEY = "mymax_current_account"
        private const val ACCOUNT_TOKEN_KEY = "mymax_account_token_"
        private const val SETTINGS_KEY = "mymax_settings"
        private const val NOTIFICATION_SOUND_KEY = "mymax_notification_sound"
        private const val REQUEST_TIMEOUT_MS = 15_000L
        private const val RECONNECT_DELAY_MS = 3_000L
        private const val TYPING_MS = 5_000L
        private const val QR_POLL_MS = 1_500L
        private const val HISTORY_PAGE = 40
        private const val COMMENTS_PAGE = 30
        private const val ARCHIVE_KEY = "mymax_deleted_archive_"
        private const val ARCHIVE_MEDIA_LIMIT = 50_000_000L
    }
}
