/*
 * Drives MainActivity through AppDriver to check the first run, sign-in and session restore, the
 * order of the chat list, search, sending a message, and opening a chat from an intent's chat id.
 * The tests check both the screen and the requests app.server received, using opcodes from
 * MaxOpcode. Order on screen is compared through the helper that reads each text's top edge in
 * root coordinates.
 */
package ru.obvato.nativeapp

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obvato.nativeapp.protocol.MaxOpcode

/** The start, sign-in, chat list, search and chat screen, through MainActivity and the chat server stand-in. */
class StartJobsTest : AppJobsTest() {
    /**
     * The top edge of the first node with this text, in root coordinates, so a smaller value is
     * higher on screen.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().first().boundsInRoot.top

    @Test
    fun firstRunSetsUpSignsInWithTheCodeAndRestoresTheSession() {
        app = AppDriver(compose).launch()
        app.waitFor("Быстрая настройка")
        app.signIn().waitFor("Друзья")
        app.restart().waitFor("Друзья")
        // After the restart no "Получить код" is shown, and only one AUTH_START was sent across
        // both launches, so the session was restored from storage.
        assertTrue(app.texts().none { it == "Получить код" })
        assertEquals(1, app.server.received.count { it.opcode == MaxOpcode.AUTH_START })
        // The first HELLO carries the device's default time zone id.
        assertEquals(java.util.TimeZone.getDefault().id, app.server.received.first { it.opcode == MaxOpcode.HELLO }.payload!!["timezone"])
    }

    @Test
    fun chatsComeNewestFirstAndAPinnedChatGoesOnTop() {
        app = AppDriver(compose).launch().signIn()
        app.waitFor("Борис Петров")
        // The seeded chats must be listed newest first.
        assertTrue(top("Новости города") < top("Друзья") && top("Друзья") < top("Борис Петров"))
        app.waitFor("Борис Петров", substring = false).performTouchInput { longClick() }
        app.tap("Закрепить чат сверху")
        // Once pinned, the chat must move above the newest one.
        compose.waitUntil(10_000) { top("Борис Петров") < top("Новости города") }
    }

    @Test
    fun searchFindsAMessageAndItsHitOpensTheChat() {
        app = AppDriver(compose).launch().signIn()
        compose.onNodeWithContentDescription("Поиск").performClick()
        app.type("Чаты, каналы и сообщения", "озеро")
        app.waitFor("Найдено в локальном кэше")
        app.tap("Я за озеро!")
        app.waitFor("Куда поедем в субботу?")
    }

    @Test
    fun aSentMessageReachesTheServerAndShowsInTheChat() {
        app = AppDriver(compose).launch().signIn()
        app.tap("Друзья")
        app.waitFor("Куда поедем в субботу?")
        app.type("Сообщение...", "Беру палатку")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The message must reach the server as MSG_SEND, then show in the chat and survive a
        // restart.
        compose.waitUntil(10_000) { app.server.received.any { it.opcode == MaxOpcode.MSG_SEND } }
        app.waitFor("Беру палатку")
        app.restart().tap("Друзья")
        app.waitFor("Беру палатку")
    }

    @Test
    fun anIntentWithAChatIdOpensThatChat() {
        app = AppDriver(compose).launch().signIn()
        // Restarting with a chat id opens that chat directly, without going through the list.
        app.restart(app.server.chatId("Друзья")).waitFor("Куда поедем в субботу?")
    }
}
