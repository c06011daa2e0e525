/*
 * The in-memory state of the chat server stand-in (see ChatServer.kt) and its answer to every
 * opcode of MaxOpcode. Every reply is built from this state for the user who asks. Pushes are
 * queued in pushes as (connection, encoded frame) and sent by ChatServer after the lock is let go.
 * Callers hold the lock (synchronized on this object). Test and start-up code, not part of the app.
 */
package stubs

import java.net.URLEncoder
import kotlin.random.Random
import ru.obvato.nativeapp.protocol.MaxFrame
import ru.obvato.nativeapp.protocol.MaxFrameCodec
import ru.obvato.nativeapp.protocol.MaxOpcode as Op

/**
 * Each decoded request goes to handle, which calls answer and puts the reply at the head of
 * pushes, ahead of any pushes that request queued. A normal reply is cmd 1; a refused one is cmd 3
 * with the Fail code (or server.error), and any pushes already queued for that request are
 * dropped. On a new connection, answer accepts only HELLO. After that it serves the sign-in
 * opcodes without a user, and every other opcode only once the connection has a userId, marking
 * that user seen first. The same action methods (send, edit, delete, react, createChat) serve both
 * the opcodes and ChatServer's server-side calls; on those calls by is null, so every matching
 * connection gets the push. Users, chats, messages and files have their own id counters, and polls
 * take their ids from the file counter. now() returns a larger value on every call, so no two
 * messages share a time.
 */
internal class ChatState {
    var root = ""
    val users = LinkedHashMap<Long, User>()
    val chats = LinkedHashMap<Long, Chat>()
    val uploads = HashMap<Long, Upload>()
    val tokens = HashMap<String, Long>()
    val codes = HashMap<String, String>()
    val captchas = HashMap<String, String>()
    private val verifies = HashMap<String, Verify>()
    private val tracks = HashMap<String, Long>()
    val qrs = HashMap<String, Qr>()
    val conns = mutableSetOf<Conn>()
    val pushes = mutableListOf<Pair<Conn, ByteArray>>()
    private var nextUser = 100L
    private var nextChat = 1000L
    private var nextMsg = 10_000L
    private var nextFile = 500L
    private var lastTime = 0L

    // ---- rendering, always for one reader r ----

    fun url(u: String?) = u?.let { if (it.startsWith("/")) root + it else it }

    fun user(u: User) = obj(
        "id" to u.id, "firstName" to u.firstName, "lastName" to u.lastName, "phone" to u.phone,
        "avatarUrl" to url(u.avatarUrl), "description" to u.description, "lastSeen" to u.lastSeen.takeIf { it > 0 },
    )

    private fun peer(c: Chat, r: Long) = if (c.type == "DIALOG") users[c.participants.firstOrNull { it != r } ?: r] else null

    private fun visible(c: Chat, r: Long) = c.messages.filter { r !in it.hiddenFor }

    private fun unread(c: Chat, r: Long) =
        c.messages.count { it.id > (c.read[r] ?: 0) && it.sender != r && !it.removed && r !in it.hiddenFor }

    fun chat(c: Chat, r: Long): Map<String, Any?> {
        val p = peer(c, r)
        val last = visible(c, r).lastOrNull { !it.removed }
        return obj(
            "id" to c.id, "type" to c.type, "title" to (p?.name ?: c.title), "description" to (p?.description ?: c.description),
            "avatarUrl" to url(p?.avatarUrl ?: c.avatarUrl), "peerId" to p?.id, "participants" to c.participants.toList(),
            "owner" to c.owner, "admins" to c.admins.toList(), "lastMessage" to last?.let { msg(it, r) },
            "pinnedMessage" to c.pinnedId?.let { c.find(it) }?.takeIf { !it.removed }?.let { msg(it, r) },
            "lastEventTime" to maxOf(c.created, last?.time ?: 0), "unread" to unread(c, r), "canWrite" to c.canWrite(r),
            "pinned" to (r in c.pinned), "muted" to (r in c.muted), "commentsEnabled" to c.commentsEnabled,
        )
    }

    fun msg(m: Msg, r: Long): Map<String, Any?> {
        val c = chats[m.chatId]
        return obj(
            "id" to m.id, "cid" to m.cid, "chatId" to m.chatId, "sender" to m.sender, "time" to m.time, "text" to m.text,
            "attaches" to m.attaches.map { a -> (a["poll"] as? Poll)?.let { a + ("poll" to poll(it, r)) } ?: a.mapValues { (k, v) -> if (k in URL_KEYS && v is String) url(v) else v } },
            "link" to m.link, "reactionInfo" to reactions(m, r), "status" to m.status,
            "readBy" to c?.takeIf { m.postId == null }?.let { ch -> ch.participants.filter { it != m.sender && (ch.read[it] ?: 0) >= m.id } },
            "commentsCount" to m.comments.count { !it.removed }.takeIf { c?.type == "CHANNEL" && m.postId == null },
            "buttons" to m.buttons.ifEmpty { null },
        )
    }

    fun reactions(m: Msg, r: Long) = obj(
        "counters" to m.reactions.values.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .map { mapOf("reaction" to it.key, "count" to it.value) },
        "yourReaction" to m.reactions[r],
    )

    private fun poll(p: Poll, r: Long) = obj(
        "pollId" to p.id, "title" to p.title,
        "answers" to p.answers.mapIndexed { i, t ->
            val id = i + 1L
            obj("answerId" to id, "text" to t, "votes" to p.votes.values.count { id in it }, "chosen" to (id in p.votes[r].orEmpty()))
        },
        "totalVotes" to p.votes.size, "multiple" to p.multiple, "closed" to p.closed,
    )

    private fun chatsOf(u: Long) =
        chats.values.filter { u in it.participants }.map { chat(it, u) }.sortedByDescending { it["lastEventTime"] as Long }

    private fun contactIdsOf(u: Long) =
        chats.values.filter { u in it.participants && it.type != "CHANNEL" }.flatMap { it.participants }.filter { it != u }.distinct()

    private fun contactsOf(u: Long) = contactIdsOf(u).mapNotNull { users[it] }.map(::user)

    // ---- pushes ----

    /** Queues a push to every connection logged in as one of the users in to, except the requester's. */
    fun push(except: Conn?, to: Collection<Long>, opcode: Int, payload: (Long) -> Map<String, Any?>) {
        for (c in conns) {
            val u = c.userId ?: continue
            if (c !== except && u in to) pushes += c to MaxFrameCodec.encode(MaxFrame(0, 0, opcode, payload(u)))
        }
    }

    /** u was active just now: its contacts get the time. */
    fun seen(u: Long) {
        val user = users[u] ?: return
        user.lastSeen = System.currentTimeMillis()
        push(null, contactIdsOf(u), Op.PRESENCE_PUSH) { obj("userId" to u, "lastSeen" to user.lastSeen) }
    }

    private fun pushChat(by: Conn?, c: Chat, to: Collection<Long> = c.participants) =
        push(by, to, Op.CHAT_PUSH) { r -> obj("chat" to chat(c, r)) }

    // ---- actions, shared by the opcodes and ChatServer's server-side calls ----

    fun now(): Long = maxOf(System.currentTimeMillis(), lastTime + 1).also { lastTime = it }

    fun rnd() = java.util.UUID.randomUUID().toString().replace("-", "")

    fun userBy(phone: String) = users.values.find { it.phone == phone }

    fun addUser(phone: String, firstName: String, lastName: String): User {
        if (userBy(phone) != null) fail("user.exists", "Номер уже занят")
        return User(++nextUser, phone, firstName, lastName).also { users[it.id] = it }
    }

    fun store(bytes: ByteArray, mime: String): Long =
        (++nextFile).also { uploads[it] = Upload(bytes, mime, rnd()) }

    fun createChat(by: Conn?, type: String, title: String, owner: Long, ids: List<Long>): Chat {
        if (type !in listOf("DIALOG", "CHAT", "CHANNEL")) fail("chat.type", "Неизвестный тип чата")
        (ids + owner).forEach { users[it] ?: fail("user.not.found", "Пользователь $it не найден") }
        val c = Chat(++nextChat, type, title, owner, now())
        c.participants += (listOf(owner) + ids).distinct()
        if (type != "DIALOG") c.admins += owner
        chats[c.id] = c
        pushChat(by, c)
        return c
    }

    fun chatFor(id: Long, u: Long): Chat {
        val c = chats[id] ?: fail("chat.not.found", "Чат не найден")
        if (u !in c.participants) fail("chat.access", "Вы не участник этого чата")
        return c
    }

    private fun msgIn(c: Chat, id: Long) = c.find(id)?.takeIf { !it.removed } ?: fail("message.not.found", "Сообщение не найдено")

    /** A POLL attach given as a plain map becomes a Poll, which is rendered per reader. */
    private fun inAttach(a: Map<String, Any?>): Map<String, Any?> {
        if (a["_type"] != "POLL" || a["poll"] is Poll) return a
        val p = a.map("poll") ?: a
        val answers = (p["answers"] as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.let { m -> m["text"] ?: m["title"] }?.toString() ?: it as? String }
        if (answers.isEmpty()) fail("poll.answers", "В опросе нет ответов")
        val title = p.str("title") ?: p.str("question") ?: "Опрос"
        return mapOf("_type" to "POLL", "poll" to Poll(++nextFile, title, answers, p["multiple"] == true))
    }

    fun send(
        by: Conn?, u: Long, chatId: Long, cid: Long?, text: String, attaches: List<Map<String, Any?>>,
        link: Map<String, Any?>? = null, buttons: List<Map<String, Any?>> = emptyList(),
    ): Msg {
        val c = chatFor(chatId, u)
        if (!c.canWrite(u)) fail("chat.readonly", "В этот чат писать нельзя")
        if (text.isBlank() && attaches.isEmpty()) fail("message.empty", "Пустое сообщение")
        val time = now()
        val m = Msg(++nextMsg, c.id, cid ?: time, u, time, text, attaches.map(::inAttach), link, buttons)
        c.messages += m
        c.read[u] = m.id
        push(by, c.participants, Op.MESSAGE_PUSH) { r -> obj("chatId" to c.id, "message" to msg(m, r), "chat" to chat(c, r)) }
        return m
    }

    fun comment(u: Long, chatId: Long, postId: Long, text: String): Msg {
        val c = chatFor(chatId, u)
        val post = c.messages.find { it.id == postId && !it.removed } ?: fail("message.not.found", "Пост не найден")
        if (!c.commentsEnabled) fail("chat.comments", "Комментарии выключены")
        if (text.isBlank()) fail("message.empty", "Пустое сообщение")
        val time = now()
        return Msg(++nextMsg, c.id, time, u, time, text, emptyList(), postId = post.id).also { post.comments += it }
    }

    fun edit(by: Conn?, u: Long, chatId: Long, id: Long, text: String): Msg {
        val c = chatFor(chatId, u)
        val m = msgIn(c, id)
        if (m.sender != u) fail("message.forbidden", "Можно менять только свои сообщения")
        if (text.isBlank() && m.attaches.isEmpty()) fail("message.empty", "Пустое сообщение")
        m.text = text
        m.status = "EDITED"
        if (m.postId == null) push(by, c.participants, Op.MESSAGE_PUSH) { r -> obj("chatId" to c.id, "message" to msg(m, r), "chat" to chat(c, r)) }
        return m
    }

    fun delete(by: Conn?, u: Long, chatId: Long, ids: List<Long>, forMe: Boolean) {
        val c = chatFor(chatId, u)
        val ms = ids.map { msgIn(c, it) }
        if (forMe) return ms.forEach { it.hiddenFor += u }
        if (ms.any { it.sender != u && (c.type == "DIALOG" || !c.isAdmin(u)) }) fail("message.forbidden", "Нельзя удалить чужое сообщение")
        ms.forEach { it.status = "REMOVED"; it.text = ""; it.attaches = emptyList() }
        push(by, c.participants, Op.DELETE_PUSH) { obj("chatId" to c.id, "messageIds" to ids) }
    }

    /** Sets u's one reaction on the message, or takes it away when emoji is null. */
    fun react(by: Conn?, u: Long, chatId: Long, id: Long, emoji: String?): Msg {
        val c = chatFor(chatId, u)
        val m = msgIn(c, id)
        m.reactions.remove(u)
        if (emoji != null) m.reactions[u] = emoji
        push(by, c.participants, Op.REACTION_PUSH) { r -> obj("chatId" to c.id, "messageId" to m.id, "reactionInfo" to reactions(m, r)) }
        return m
    }

    // ---- sign-in ----

    fun normPhone(s: String?) = s.orEmpty().filter { it.isDigit() || it == '+' }

    private fun issueCode(ph: String): Map<String, Any?> {
        val code = "%06d".format(Random.nextInt(1_000_000))
        val token = rnd()
        codes[ph] = code
        verifies[token] = Verify(ph, code, System.currentTimeMillis() + 5 * 60_000)
        println("code for $ph: $code")
        return obj("verifyToken" to token, "codeLength" to 6, "resendInMs" to 60_000)
    }

    private fun signIn(c: Conn, u: Long): Map<String, Any?> {
        val token = rnd()
        tokens[token] = u
        c.userId = u
        c.token = token
        return obj("token" to token, "profile" to user(users.getValue(u)))
    }

    // ---- the opcodes ----

    /** Answers one request frame: the reply goes first in pushes, ahead of the pushes it caused. */
    fun handle(c: Conn, f: MaxFrame) {
        val reply = try {
            MaxFrame(1, f.seq, f.opcode, answer(c, f.opcode, f.payload ?: emptyMap()))
        } catch (e: Exception) {
            pushes.clear()
            MaxFrame(3, f.seq, f.opcode, obj("error" to ((e as? Fail)?.code ?: "server.error"), "message" to (e.message ?: e.toString())))
        }
        pushes.add(0, c to MaxFrameCodec.encode(reply))
    }

    private fun answer(c: Conn, op: Int, p: Map<String, Any?>): Map<String, Any?> {
        if (op == Op.HELLO) return emptyMap<String, Any?>().also { c.hello = true }
        if (!c.hello) fail("proto.hello", "Сначала нужен HELLO")
        val t = System.currentTimeMillis()
        when (op) {
            Op.PING -> return emptyMap()
            Op.AUTH_START -> {
                val ph = normPhone(p.str("phone")).ifEmpty { fail("auth.phone", "Неверный номер") }
                if (userBy(ph)?.captcha != true) return issueCode(ph)
                captchas.getOrPut(ph) { rnd() }
                return obj("captchaUrl" to "$root/captcha?phone=" + URLEncoder.encode(ph, "UTF-8"))
            }
            Op.AUTH_CAPTCHA -> {
                val ph = normPhone(p.str("phone"))
                if (captchas[ph] == null || captchas[ph] != p.str("captchaToken")) fail("auth.captcha", "Проверка не пройдена")
                captchas.remove(ph)
                return issueCode(ph)
            }
            Op.AUTH_CODE -> {
                val key = p.str("verifyToken")
                val v = verifies[key] ?: fail("auth.verify", "Код не запрашивали")
                if (t > v.expires) fail("auth.expired", "Код устарел")
                if (p.str("code") != v.code) fail("auth.code", "Неверный код")
                verifies.remove(key)
                val u = userBy(v.phone) ?: addUser(v.phone, "", "")
                if (u.password == null) return signIn(c, u.id)
                val track = rnd()
                tracks[track] = u.id
                return obj("passwordTrackId" to track, "hint" to u.hint.orEmpty())
            }
            Op.AUTH_PASSWORD -> {
                val u = tracks[p.str("trackId")] ?: fail("auth.track", "Вход не начат")
                if (users.getValue(u).password != p.str("password")) fail("auth.password", "Неверный пароль")
                tracks.remove(p.str("trackId"))
                return signIn(c, u)
            }
            Op.QR_START -> {
                val track = rnd()
                val qr = Qr(t + 3 * 60_000).also { qrs[track] = it }
                return obj("trackId" to track, "qrLink" to "$root/qr/$track", "expiresAt" to qr.expires)
            }
            Op.QR_POLL -> {
                val track = p.str("trackId")
                val qr = qrs[track] ?: fail("qr.not.found", "QR-код не найден")
                if (t > qr.expires) {
                    qrs.remove(track)
                    fail("qr.expired", "QR-код устарел")
                }
                val u = qr.userId ?: return emptyMap()
                qrs.remove(track)
                return signIn(c, u)
            }
            Op.LOGIN -> {
                val token = p.str("token")
                val u = tokens[token] ?: fail("login.token", "Сессия недействительна")
                c.userId = u
                c.token = token
                seen(u)
                return obj("profile" to user(users.getValue(u)), "chats" to chatsOf(u), "contacts" to contactsOf(u))
            }
        }
        val u = c.userId ?: fail("login.required", "Нужно войти")
        seen(u)
        val me = users.getValue(u)
        return when (op) {
            Op.LOGOUT -> {
                c.token?.let { tokens.remove(it) }
                c.userId = null
                c.token = null
                c.subs.clear()
                emptyMap()
            }
            Op.CONTACTS -> obj("contacts" to p.longs("ids").mapNotNull { users[it] }.map(::user))
            Op.PROFILE_UPDATE -> {
                p.str("firstName")?.let { me.firstName = it }
                p.str("lastName")?.let { me.lastName = it }
                p.str("description")?.let { me.description = it }
                p.map("photo")?.let { ph ->
                    val bytes = ph["bytes"] as? ByteArray ?: fail("upload.bytes", "Нет данных файла")
                    me.avatarUrl = "/files/" + store(bytes, ph.str("mime") ?: "image/jpeg")
                }
                obj("profile" to user(me))
            }
            Op.HISTORY -> {
                val ch = chatFor(p.need("chatId"), u)
                obj("messages" to page(visible(ch, u), p).map { msg(it, u) })
            }
            Op.MARK_READ -> {
                val ch = chatFor(p.need("chatId"), u)
                ch.read[u] = maxOf(ch.read[u] ?: 0, p.need("messageId"))
                emptyMap()
            }
            Op.CHAT_UPDATE -> {
                val ch = chatFor(p.need("chatId"), u)
                val title = p.str("title")
                val about = p.str("description")
                if ((title != null || about != null) && (ch.type == "DIALOG" || !ch.isAdmin(u))) fail("chat.forbidden", "Менять чат могут только администраторы")
                p.bool("muted")?.let { if (it) ch.muted += u else ch.muted -= u }
                p.bool("pinned")?.let { if (it) ch.pinned += u else ch.pinned -= u }
                title?.let { ch.title = it }
                about?.let { ch.description = it }
                pushChat(c, ch, if (title != null || about != null) ch.participants else listOf(u))
                obj("chat" to chat(ch, u))
            }
            Op.CHAT_LEAVE -> {
                val ch = chatFor(p.need("chatId"), u)
                if (ch.type == "DIALOG") fail("chat.dialog", "Из диалога нельзя выйти")
                ch.participants -= u
                ch.admins -= u
                conns.filter { it.userId == u }.forEach { it.subs -= ch.id }
                pushChat(c, ch, ch.participants + u)
                emptyMap()
            }
            Op.MEMBERS -> obj("members" to chatFor(p.need("chatId"), u).participants.mapNotNull { users[it] }.map(::user))
            Op.CHAT_CREATE -> {
                val ids = p.longs("participantIds").filter { it != u }.distinct()
                val title = p.str("title").orEmpty()
                val channel = p.bool("channel") == true
                val ch = if (!channel && title.isBlank() && ids.size == 1) {
                    chats.values.find { it.type == "DIALOG" && it.participants.toSet() == setOf(u, ids[0]) }
                        ?: createChat(c, "DIALOG", "", u, ids)
                } else {
                    if (title.isBlank()) fail("chat.title", "Нужно название")
                    createChat(c, if (channel) "CHANNEL" else "CHAT", title, u, ids)
                }
                obj("chat" to chat(ch, u))
            }
            Op.MSG_SEND -> {
                val chatId = p.need("chatId")
                val m = p.map("message") ?: emptyMap()
                val link = m.map("link")?.let { l ->
                    val target = msgIn(chatFor(l.long("chatId") ?: chatId, u), l.need("messageId"))
                    obj("type" to (l.str("type") ?: "REPLY"), "message" to obj("id" to target.id, "sender" to target.sender, "text" to target.text))
                }
                val sent = send(c, u, chatId, m.long("cid"), m.str("text").orEmpty(), m.maps("attaches"), link)
                obj("message" to msg(sent, u), "chat" to chat(chats.getValue(chatId), u))
            }
            Op.TYPING -> {
                val ch = chatFor(p.need("chatId"), u)
                for (o in conns) {
                    if (o !== c && ch.id in o.subs && o.userId in ch.participants) {
                        pushes += o to MaxFrameCodec.encode(MaxFrame(0, 0, Op.TYPING_PUSH, obj("chatId" to ch.id, "userId" to u)))
                    }
                }
                emptyMap()
            }
            Op.MSG_DELETE -> emptyMap<String, Any?>().also { delete(c, u, p.need("chatId"), p.longs("messageIds"), p.bool("forMe") == true) }
            Op.MSG_EDIT -> obj("message" to msg(edit(c, u, p.need("chatId"), p.need("messageId"), p.str("text").orEmpty()), u))
            Op.SEARCH -> {
                val q = p.str("query").orEmpty().trim()
                val one = p.long("chatId")
                val scope = one?.let { listOf(chatFor(it, u)) } ?: chats.values.filter { u in it.participants }
                if (q.isEmpty()) return obj("chats" to emptyList<Any>(), "messages" to emptyList<Any>())
                obj(
                    "chats" to if (one != null) emptyList() else scope.map { chat(it, u) }.filter { (it["title"] as String).contains(q, true) },
                    "messages" to scope.flatMap { ch -> visible(ch, u).filter { !it.removed && it.text.contains(q, true) } }
                        .sortedByDescending { it.id }.take(50).map { msg(it, u) },
                )
            }
            Op.FORWARD -> {
                val from = chatFor(p.need("fromChatId"), u)
                val to = chatFor(p.need("toChatId"), u)
                if (!to.canWrite(u)) fail("chat.readonly", "В этот чат писать нельзя")
                val originals = p.longs("messageIds").map { msgIn(from, it) }
                obj("messages" to originals.map { o ->
                    val link = obj("type" to "FORWARD", "message" to obj("id" to o.id, "sender" to o.sender, "text" to o.text))
                    msg(send(c, u, to.id, null, o.text, o.attaches, link), u)
                })
            }
            Op.SUBSCRIBE -> {
                val ch = chatFor(p.need("chatId"), u)
                if (p.bool("subscribe") != false) c.subs += ch.id else c.subs -= ch.id
                emptyMap()
            }
            Op.UPLOAD -> {
                val ch = chatFor(p.need("chatId"), u)
                val bytes = p["bytes"] as? ByteArray ?: fail("upload.bytes", "Нет данных файла")
                val name = p.str("name") ?: "file"
                val id = store(bytes, p.str("mime") ?: "application/octet-stream")
                val attach = when (p.str("kind")) {
                    "PHOTO" -> {
                        val img = runCatching { javax.imageio.ImageIO.read(bytes.inputStream()) }.getOrNull()
                        obj("_type" to "PHOTO", "url" to "/files/$id", "width" to (img?.width ?: 0), "height" to (img?.height ?: 0))
                    }
                    "AUDIO" -> obj("_type" to "AUDIO", "audioId" to id, "url" to "/files/$id", "duration" to 0)
                    "VIDEO" -> obj("_type" to "VIDEO", "videoId" to id, "token" to uploads.getValue(id).token, "duration" to 0)
                    else -> obj("_type" to "FILE", "fileId" to id, "name" to name, "size" to bytes.size)
                }
                val sent = send(c, u, ch.id, p.long("cid"), "", listOf(attach))
                obj("message" to msg(sent, u), "chat" to chat(ch, u))
            }
            Op.VIDEO_URL, Op.FILE_URL -> {
                msgIn(chatFor(p.need("chatId"), u), p.need("messageId"))
                val id = p.need(if (op == Op.VIDEO_URL) "videoId" else "fileId")
                val up = uploads[id] ?: fail("file.not.found", "Файл не найден")
                if (op == Op.VIDEO_URL && p.str("token") != up.token) fail("video.token", "Неверный токен видео")
                obj("url" to "$root/files/$id")
            }
            Op.COMMENTS -> {
                val post = msgIn(chatFor(p.need("chatId"), u), p.need("messageId"))
                obj("messages" to page(post.comments.filter { u !in it.hiddenFor }, p).map { msg(it, u) })
            }
            Op.REACTION_ADD -> {
                val emoji = reaction(p["reaction"]) ?: fail("reaction.empty", "Нет реакции")
                obj("reactionInfo" to reactions(react(c, u, p.need("chatId"), p.need("messageId"), emoji), u))
            }
            Op.REACTION_REMOVE -> obj("reactionInfo" to reactions(react(c, u, p.need("chatId"), p.need("messageId"), null), u))
            Op.REACTION_USERS -> {
                val m = msgIn(chatFor(p.need("chatId"), u), p.need("messageId"))
                val emoji = reaction(p["reaction"])
                obj("userIds" to m.reactions.filter { emoji == null || it.value == emoji }.keys.toList())
            }
            Op.POLL_VOTE -> {
                val m = msgIn(chatFor(p.need("chatId"), u), p.need("messageId"))
                val poll = m.attaches.firstNotNullOfOrNull { it["poll"] as? Poll } ?: fail("poll.not.found", "В сообщении нет опроса")
                val ids = p.longs("answerIds").distinct()
                if (poll.closed) fail("poll.closed", "Опрос закрыт")
                if (ids.any { it !in 1..poll.answers.size } || (!poll.multiple && ids.size > 1)) fail("poll.answer", "Неверный ответ")
                if (ids.isEmpty()) poll.votes.remove(u) else poll.votes[u] = ids
                obj("message" to msg(m, u))
            }
            else -> fail("proto.opcode", "Неизвестный opcode $op")
        }
    }

    /** The count messages just before the id before (the newest ones without it), oldest first. */
    private fun page(list: List<Msg>, p: Map<String, Any?>): List<Msg> {
        val before = p.long("before")?.takeIf { it > 0 } ?: Long.MAX_VALUE
        return list.filter { it.id < before }.takeLast((p.long("count") ?: 50).toInt().coerceIn(1, 200))
    }

    private fun reaction(v: Any?): String? =
        when (v) {
            is String -> v
            is Map<*, *> -> (v["id"] ?: v["reaction"] ?: v["emoji"])?.toString()
            else -> null
        }?.takeIf { it.isNotBlank() }

    private companion object {
        val URL_KEYS = setOf("url", "thumbnail", "animationUrl")
    }
}
