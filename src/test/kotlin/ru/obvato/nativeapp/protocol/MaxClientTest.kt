/*
 * Runs MaxClient against a seeded ChatServer under Robolectric to check how sign-in and failures
 * are handled. Each test instance starts its own server and points storage at it. Clients come
 * from connect() and are tracked so that @After can disconnect them before the server stops.
 * signIn() follows the usual order: ready status, requestCode, the code input step, then
 * submitCode. State flows are read by polling through eventually, which waits for up to ten
 * seconds.
 */
package ru.obvato.nativeapp.protocol

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.test.core.app.ApplicationProvider
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.obvato.nativeapp.AndroidKeyValueStorage
import ru.obvato.nativeapp.createPlatformHttpClient
import ru.obvato.nativeapp.setAppContext
import stubs.ChatServer

/** Waits, for up to ten seconds, until the block gives a value. */
suspend fun <T : Any> eventually(block: () -> T?): T = withTimeout(10_000) {
    // Polls every 20 ms and leaves with the first non-null value; if none comes in ten seconds,
    // withTimeout throws.
    while (true) block()?.let { return@withTimeout it } ?: delay(20)
    // A while(true) loop is not typed as Nothing, so this error gives the lambda a result of type
    // T; it is never reached.
    @Suppress("UNREACHABLE_CODE") error("unreachable")
}

@RunWith(RobolectricTestRunner::class)
class MaxClientTest {
    private val server = ChatServer().seed().start()
    /**
     * The client takes the server address from storage under SERVER_URL_KEY.
     */
    private val storage = AndroidKeyValueStorage(ApplicationProvider.getApplicationContext()).apply { putString(MaxClient.SERVER_URL_KEY, server.url) }
    private val clients = mutableListOf<MaxClient>()
    private val phone = "+70000000001"

    private fun connect(): MaxClient {
        // As MainActivity does before it makes the client: HELLO reads the screen through the app's context.
        setAppContext(ApplicationProvider.getApplicationContext())
        // The client is recorded before connecting so @After disconnects it even if a later step
        // fails.
        return MaxClient(storage, createPlatformHttpClient()).also { clients += it; it.connect() }
    }

    private suspend fun signIn(): MaxClient {
        val client = connect()
        // The code is requested only after the client reports it is ready.
        withTimeout(10_000) { awaitReadyStatus(client) }
        client.requestCode(phone)
        eventually { client.authStep.value as? AuthStep.CodeInput }
        // codeFor returns the code the server issued for that number.
        client.submitCode(server.codeFor(phone)!!)
        eventually { client.authStep.value.takeIf { it == AuthStep.Authenticated } }
        return client
    }

    @After
    fun stop() {
        // Clients are disconnected before the server stops.
        clients.forEach { it.disconnect() }
        server.stop()
    }

    @Test
    fun captchaThenCodeThenPasswordSignsIn() = runBlocking {
        // This user needs a captcha and then a password, whose hint must reach the client.
        server.addUser("+70000000009", "Глеб", "Орлов", password = "секрет", captcha = true, hint = "кот")
        val client = connect()
        withTimeout(10_000) { awaitReadyStatus(client) }
        client.requestCode("+70000000009")
        eventually { client.authStep.value as? AuthStep.CaptchaChallenge }
        client.submitCaptcha(server.captchaTokenFor("+70000000009")!!)
        eventually { client.authStep.value as? AuthStep.CodeInput }
        client.submitCode(server.codeFor("+70000000009")!!)
        assertEquals("кот", eventually { client.authStep.value as? AuthStep.PasswordInput }.hint)
        client.submitPassword("неверно")
        // The wrong password must set actionError before the right one is tried.
        eventually { client.actionError.value }
        client.submitPassword("секрет")
        eventually { client.authStep.value.takeIf { it == AuthStep.Authenticated } }
        assertEquals("Глеб", client.currentUser.value?.firstName)
    }

    @Test
    fun aConfirmedQrSignsIn() = runBlocking {
        val client = connect()
        withTimeout(10_000) { awaitReadyStatus(client) }
        client.startQrLogin()
        // The QR step may appear before its trackId arrives, so the wait is for a non-empty one.
        val qr = eventually { (client.authStep.value as? AuthStep.QrLogin)?.takeIf { it.trackId.isNotEmpty() } }
        server.confirmQr(qr.trackId, phone)
        eventually { client.authStep.value.takeIf { it == AuthStep.Authenticated } }
        assertEquals("Анна", client.currentUser.value?.firstName)
    }

    @Test
    fun aSendTheServerRefusesIsMarkedFailed() = runBlocking {
        val client = signIn()
        val chatId = server.chatId("Друзья")!!
        server.whileBusy {
            client.sendMessage(chatId, " ", null)
            // Inside whileBusy the message must already be listed and pending; once it ends, the
            // refusal must mark it failed and set actionError.
            assertTrue(client.messagesByChat.value[chatId]!!.single { it.text == " " }.isPending)
        }
        eventually { client.messagesByChat.value[chatId]?.firstOrNull { it.text == " " && it.isFailed } }
        assertTrue(client.actionError.value != null)
    }

    @Test
    fun aReactionTheServerRefusesIsRolledBack() = runBlocking {
        val client = signIn()
        val chatId = server.chatId("Друзья")!!
        client.openChat(null, chatId)
        val message = eventually { client.messagesByChat.value[chatId]?.firstOrNull { it.text == "Я за озеро!" } }
        fun current() = client.messagesByChat.value[chatId]!!.first { it.id == message.id }

        // The message is deleted first, so the reaction sent to it below is refused.
        server.deleteMessage(server.userId("+70000000003")!!, chatId, message.id)
        val deleted = eventually { current().takeIf { it.isDeleted } }
        client.applyReactionUpdate(chatId, message.id, null, "❤", false)
        // The reaction is applied locally and then sent with the deleted message's reactions and
        // own reaction; after the refusal, those reactions must be back and the own reaction
        // cleared.
        client.toggleReactionUpdate(false, chatId, message.id, "❤", deleted.reactions, deleted.yourReaction)
        assertEquals(deleted.reactions, current().reactions)
        assertEquals(null, current().yourReaction)
        assertTrue(client.actionError.value != null)
    }

    @Test
    fun keepaliveInteractiveFlagFollowsGhostMode() = runBlocking {
        val client = signIn()
        client.updateSettings { it.copy(ghostMode = true) }
        // Virtual time in runTest moves the loop just past 25 seconds without real waiting, and
        // then the loop is cancelled.
        runTest {
            val loop = launch { keepaliveLoop(client, this) }
            advanceTimeBy(25_001)
            loop.cancel()
        }
        val ping = eventually { server.received.lastOrNull { it.opcode == MaxOpcode.PING } }
        // With ghost mode on, the PING must carry interactive set to false.
        assertEquals(false, ping.payload?.get("interactive"))
    }
}
