/*
 * The records of the chat server stand-in (see ChatServer.kt): users, chats, messages, polls,
 * uploads and connections, plus small helpers that read request payloads and build replies.
 * Test and start-up code only, not part of the app.
 */
package stubs

import kotlinx.coroutines.channels.Channel

internal class User(val id: Long, val phone: String, var firstName: String, var lastName: String) {
    var description = ""
    var avatarUrl: String? = null
    var password: String? = null
    var hint: String? = null
    var captcha = false
    /** The time of the user's last request or message; 0 for never. */
    var lastSeen = 0L
    val name get() = "$firstName $lastName".trim().ifEmpty { phone }
}

internal class Chat(val id: Long, val type: String, var title: String, var owner: Long, val created: Long) {
    var description = ""
    var avatarUrl: String? = null
    var commentsEnabled = type == "CHANNEL"
    var pinnedId: Long? = null
    val participants = mutableListOf<Long>()
    val admins = mutableListOf<Long>()
    // Per-user state: pinned and muted flags, and the id of the last message each user has read.
    val pinned = mutableSetOf<Long>()
    val muted = mutableSetOf<Long>()
    val read = mutableMapOf<Long, Long>()
    val messages = mutableListOf<Msg>()

    /** A message of the chat, or a comment under one of its posts. */
    fun find(id: Long): Msg? =
        messages.find { it.id == id } ?: messages.firstNotNullOfOrNull { m -> m.comments.find { it.id == id } }

    fun isAdmin(u: Long) = u == owner || u in admins
    fun canWrite(u: Long) = u in participants && (type != "CHANNEL" || isAdmin(u))
}

/** postId is set on a comment: the channel post whose thread it belongs to. */
internal class Msg(
    val id: Long,
    val chatId: Long,
    val cid: Long,
    val sender: Long,
    val time: Long,
    var text: String,
    var attaches: List<Map<String, Any?>>,
    val link: Map<String, Any?>? = null,
    val buttons: List<Map<String, Any?>> = emptyList(),
    val postId: Long? = null,
) {
    var status: String? = null
    val reactions = LinkedHashMap<Long, String>()
    val comments = mutableListOf<Msg>()
    val hiddenFor = mutableSetOf<Long>()
    val removed get() = status == "REMOVED"
}

/** Answer ids are 1..answers.size; votes maps each voter to the answers they chose. */
internal class Poll(val id: Long, val title: String, val answers: List<String>, val multiple: Boolean) {
    var closed = false
    val votes = mutableMapOf<Long, List<Long>>()
}

internal class Upload(val bytes: ByteArray, val mime: String, val token: String)

internal class Verify(val phone: String, val code: String, val expires: Long)

internal class Qr(val expires: Long) {
    var userId: Long? = null
}

/** One WebSocket connection; out feeds its writer, so frames can be queued from any thread. */
internal class Conn(val out: Channel<ByteArray>) {
    var hello = false
    var userId: Long? = null
    var token: String? = null
    val subs = mutableSetOf<Long>()
}

/** A refused request: becomes a cmd 3 reply {error: code, message}. */
internal class Fail(val code: String, message: String) : Exception(message)

internal fun fail(code: String, message: String): Nothing = throw Fail(code, message)

/** A reply map without its null values. */
internal fun obj(vararg p: Pair<String, Any?>): Map<String, Any?> = p.filter { it.second != null }.toMap()

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.map(k: String) = this[k] as? Map<String, Any?>

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.maps(k: String) = (this[k] as? List<*>).orEmpty().mapNotNull { it as? Map<String, Any?> }

internal fun Map<String, Any?>.long(k: String): Long? =
    when (val v = this[k]) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }

internal fun Map<String, Any?>.need(k: String): Long = long(k) ?: fail("proto.payload", "Нет поля $k")

internal fun Map<String, Any?>.str(k: String): String? = this[k]?.let { it as? String ?: (it as? Number)?.toString() }

internal fun Map<String, Any?>.bool(k: String): Boolean? = this[k] as? Boolean

internal fun Map<String, Any?>.longs(k: String): List<Long> =
    (this[k] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toLong() ?: (it as? String)?.toLongOrNull() }
