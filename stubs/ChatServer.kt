/*
 * A stand-in for the chat server, for the tests and for starting the app by hand; it is not part
 * of the app. It listens on 127.0.0.1 and speaks the frames of protocol/MaxOpcode.kt: one
 * MaxFrameCodec frame per binary WebSocket message on /ws. State is kept in memory (ChatState.kt)
 * and every reply is built from it. Over HTTP it serves uploads (/files/{id}) and a captcha page
 * (/captcha?phone=..). The server-side calls below act as another
 * user or device, so tests can make things happen and read what the client sent (received).
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ru.obvato.nativeapp.protocol.MaxFrame
import ru.obvato.nativeapp.protocol.MaxFrameCodec

class ChatServer {
    private val st = ChatState()
    private val log = CopyOnWriteArrayList<MaxFrame>()
    private var server: EmbeddedServer<*, *>? = null

    var port = 0
        private set
    val url get() = "ws://127.0.0.1:$port/ws"
    val httpRoot get() = "http://127.0.0.1:$port"

    /** Every frame the server got, in order of arrival. */
    val received: List<MaxFrame> get() = log

    /** Starts listening; port 0 takes any free port. */
    fun start(port: Int = 0): ChatServer {
        val s = embeddedServer(CIO, port = port, host = "127.0.0.1") { module() }.start(wait = false)
        server = s
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        synchronized(st) { st.root = httpRoot }
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** Runs block under the lock, then sends the frames it queued. */
    private fun <T> act(block: ChatState.() -> T): T {
        val (result, out) = synchronized(st) {
            try {
                st.block() to st.pushes.toList()
            } finally {
                st.pushes.clear()
            }
        }
        out.forEach { (c, bytes) -> c.out.trySend(bytes) }
        return result
    }

    private fun Application.module() {
        install(WebSockets)
        routing {
            webSocket("/ws") {
                val conn = Conn(Channel(Channel.UNLIMITED))
                synchronized(st) { st.conns += conn }
                launch { for (bytes in conn.out) send(Frame.Binary(true, bytes)) }
                try {
                    for (f in incoming) {
                        if (f !is Frame.Binary) continue
                        val frame = runCatching { MaxFrameCodec.decode(f.data) }.getOrNull() ?: continue
                        log += frame
                        if (frame.cmd == 0) act { handle(conn, frame) }
                    }
                } finally {
                    synchronized(st) { st.conns -= conn }
                    conn.out.close()
                }
            }
            get("/files/{id}") {
                val up = synchronized(st) { call.parameters["id"]?.toLongOrNull()?.let { st.uploads[it] } }
                if (up == null) {
                    call.respondText("Нет такого файла", status = HttpStatusCode.NotFound)
                } else {
                    call.respondBytes(up.bytes, runCatching { ContentType.parse(up.mime) }.getOrDefault(ContentType.Application.OctetStream))
                }
            }
            get("/captcha") {
                // A + in the query reads back as a space.
                val phone = st.normPhone(call.request.queryParameters["phone"]?.replace(' ', '+'))
                val token = act { captchas.getOrPut(phone) { rnd() } }
                call.respondText(
                    """<!DOCTYPE html><html><body style="font-family:sans-serif;text-align:center;padding-top:40px">
                    |<p>Подтвердите, что вы не робот</p><button id="b" style="font-size:18px;padding:12px 24px">Я не робот</button>
                    |<script>document.getElementById('b').onclick=function(){window.parent.postMessage({token:'$token'},'*');};</script>
                    |</body></html>""".trimMargin(),
                    ContentType.Text.Html,
                )
            }
        }
    }

    // ---- server-side calls: another user or device acting ----

    /** password makes AUTH_CODE ask for it (with hint); captcha makes AUTH_START ask for the captcha. */
    fun addUser(phone: String, firstName: String, lastName: String, password: String? = null, captcha: Boolean = false, hint: String? = null): Long =
        act {
            this.addUser(normPhone(phone), firstName, lastName).also {
                it.password = password
                it.captcha = captcha
                it.hint = hint
            }.id
        }

    /** type is DIALOG, CHAT or CHANNEL; the owner is a participant and, outside a dialog, an admin. */
    fun createChat(type: String, title: String, ownerId: Long, participantIds: List<Long>): Long =
        act { createChat(null, type, title, ownerId, participantIds).id }

    fun postMessage(fromUserId: Long, chatId: Long, text: String, attaches: List<Map<String, Any?>> = emptyList(), buttons: List<Map<String, Any?>> = emptyList()): Long =
        act { seen(fromUserId); send(null, fromUserId, chatId, null, text, attaches, buttons = buttons).id }

    /** A comment under a channel post; comments are read with COMMENTS and are not pushed. */
    fun postComment(fromUserId: Long, chatId: Long, postId: Long, text: String): Long =
        act { comment(fromUserId, chatId, postId, text).id }

    fun editMessage(byUserId: Long, chatId: Long, messageId: Long, text: String) {
        act { edit(null, byUserId, chatId, messageId, text) }
    }

    fun deleteMessage(byUserId: Long, chatId: Long, messageId: Long) {
        act { delete(null, byUserId, chatId, listOf(messageId), false) }
    }

    /** Sets the user's reaction on the message; null takes it away. */
    fun react(userId: Long, chatId: Long, messageId: Long, emoji: String?) {
        act { react(null, userId, chatId, messageId, emoji) }
    }

    /** Holds every request until block returns, as a busy server would. */
    fun <T> whileBusy(block: () -> T): T = synchronized(st) { block() }

    /** The last sign-in code issued for the phone. */
    fun codeFor(phone: String): String? = act { codes[normPhone(phone)] }

    /** The token the captcha page gives for the phone, once AUTH_START asked for a captcha. */
    fun captchaTokenFor(phone: String): String? = act { captchas[normPhone(phone)] }

    /** What a second, logged-in device does after scanning the QR: the next QR_POLL signs in as phone. */
    fun confirmQr(trackId: String, phone: String) {
        act {
            val qr = qrs[trackId]
            val user = userBy(normPhone(phone))
            if (qr != null && user != null && System.currentTimeMillis() <= qr.expires) qr.userId = user.id
        }
    }

    fun userId(phone: String): Long? = act { userBy(normPhone(phone))?.id }

    /** The first chat with this title (a dialog has none). */
    fun chatId(title: String): Long? = act { chats.values.find { it.title == title }?.id }

    /**
     * Fills a run's worth of data: Анна Смирнова (+70000000001), Борис Петров (+70000000002) and
     * Вера Соколова (+70000000003), Борис last seen two hours ago; the dialog Анна–Борис; the group "Друзья" with a photo, a poll
     * and a reaction; the channel "Новости города" with a post that has a button and comments.
     */
    fun seed(): ChatServer = act {
        val anna = addUser("+70000000001", "Анна", "Смирнова").apply { description = "Люблю путешествия и кофе" }.id
        val boris = addUser("+70000000002", "Борис", "Петров").id
        val vera = addUser("+70000000003", "Вера", "Соколова").id

        val dialog = createChat(null, "DIALOG", "", boris, listOf(anna)).id
        send(null, boris, dialog, null, "Привет! Как дела?", emptyList())
        send(null, anna, dialog, null, "Привет, всё хорошо", emptyList())
        send(null, boris, dialog, null, "Увидимся завтра?", emptyList())

        val group = createChat(null, "CHAT", "Друзья", boris, listOf(anna, vera))
        group.pinnedId = send(null, boris, group.id, null, "Всем привет! Планируем выходные тут", emptyList()).id
        val photo = store(picture(), "image/png")
        send(null, vera, group.id, null, "Смотрите, какой закат", listOf(obj("_type" to "PHOTO", "url" to "/files/$photo", "width" to 320, "height" to 240)))
        val poll = obj("_type" to "POLL", "poll" to obj("title" to "Куда поедем в субботу?", "answers" to listOf("На озеро", "В горы", "Останемся дома")))
        send(null, boris, group.id, null, "", listOf(poll)).attaches.firstNotNullOf { it["poll"] as? Poll }.votes[vera] = listOf(1L)
        send(null, vera, group.id, null, "Я за озеро!", emptyList()).reactions[boris] = "👍"

        val channel = createChat(null, "CHANNEL", "Новости города", vera, listOf(anna, boris)).apply { description = "Главное о городе за день" }
        val post = send(null, vera, channel.id, null, "В субботу в парке пройдёт фестиваль уличной еды", emptyList(),
            buttons = listOf(obj("title" to "Подробнее", "url" to "https://example.com/festival"))).id
        comment(boris, channel.id, post, "Отличная новость, пойду!")
        comment(vera, channel.id, post, "Начало в 12:00, приходите")
        users.getValue(boris).lastSeen = System.currentTimeMillis() - 2 * 60 * 60_000
        this@ChatServer
    }

    private fun picture(): ByteArray {
        val img = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            paint = GradientPaint(0f, 0f, Color(255, 140, 60), 0f, 240f, Color(60, 40, 120))
            fillRect(0, 0, 320, 240)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
