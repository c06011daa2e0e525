/*
 * Drives MainActivity through user journeys against the seeded chat server and checks both the
 * screen and the opcodes the server received. Most tests sign in and open a chat through open;
 * tests that need extra posts or comments create AppDriver first, seed its server, then launch.
 * Waits on sent poll the server's log, and some tests restart the activity to check that the
 * result outlived it.
 */
package ru.obvato.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obvato.nativeapp.protocol.MaxOpcode

/** Reactions, attachments, comments, chat info, new chats and ghost mode, through MainActivity and the stand-in. */
class ChatJobsTest : AppJobsTest() {
    /**
     * Signs in with the default phone, taps the chat by name and waits for text, so each test that
     * uses it begins inside a loaded chat.
     */
    private fun open(chat: String, text: String) {
        app = AppDriver(compose).launch().signIn()
        app.tap(chat)
        app.waitFor(text)
    }

    /**
     * Reads the server's log of received frames, so checks on it show what reached the server
     * rather than what the screen shows.
     */
    private fun sent(opcode: Int) = app.server.received.filter { it.opcode == opcode }

    /**
     * Limits a match to dialog windows, so a name or button in a dialog is not confused with the
     * same text on the screen behind it.
     */
    private fun inDialog(text: String) = compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun aReactionIsAddedRemovedAndItsUsersShow() {
        open("Друзья", "Я за озеро!")
        app.tap("Я за озеро!")
        app.tapInMenu("🔥")
        compose.waitUntil(10_000) { sent(MaxOpcode.REACTION_ADD).isNotEmpty() }
        app.tap("Я за озеро!")
        app.tapInMenu("🔥")
        compose.waitUntil(10_000) { sent(MaxOpcode.REACTION_REMOVE).isNotEmpty() }
        // Tapping an existing reaction chip opens the list of who reacted, and the reacting user
        // must appear inside that dialog.
        app.tap("👍")
        app.waitFor("Кто поставил реакцию")
        compose.waitUntil(5_000) { inDialog("Борис Петров").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aDialogShowsWhoReadAMessageAndWhenThePeerWasSeen() {
        open("Борис Петров", "Привет, всё хорошо")
        app.waitFor("был(а) в ")
        // A message from that user in another chat must switch the dialog header from the
        // last-seen text to exactly the online text.
        app.server.postMessage(app.server.userId("+70000000002")!!, app.server.chatId("Друзья")!!, "Я на связи")
        app.waitFor("в сети", substring = false)
        compose.onAllNodesWithContentDescription("Прочитано · кто прочитал").onFirst().performClick()
        app.waitFor("Прочитали")
        compose.waitUntil(5_000) { inDialog("Борис Петров").fetchSemanticsNodes().isNotEmpty() }
        app.tap("Закрыть")
        assertTrue(app.texts().none { it == "Прочитали" })
    }

    @Test
    fun aPollVoteReachesTheServerAndTheCountComesBack() {
        open("Друзья", "Куда поедем в субботу?")
        app.waitFor("1 голос")
        assertTrue(app.texts().none { it == "Системное сообщение" })
        app.tap("В горы")
        app.waitFor("2 голоса")
        // Choosing that answer sends answer id 2, and the count text moves from one vote to two.
        assertEquals(listOf(2L), sent(MaxOpcode.POLL_VOTE).single().payload!!["answerIds"])
    }

    @Test
    fun aPickedPhotoIsSentAsAPhoto() {
        open("Друзья", "Я за озеро!")
        val uri = Uri.parse("content://test/beach.png")
        // Serves a PNG from the app's bundled resources at the picked Uri, so the upload gets real
        // image bytes.
        shadowOf(app.context.contentResolver).registerInputStream(uri, javaClass.getResourceAsStream("/composeResources/ru.obvato.nativeapp.resources/drawable/badge_plus.png"))
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        app.tapInMenu("Фото или видео")
        app.server.whileBusy {
            app.scenario!!.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            compose.waitUntil(10_000) { compose.onAllNodes(isNotEnabled() and hasAnyDescendant(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitUntil(10_000) { sent(MaxOpcode.UPLOAD).isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Прикрепить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("PHOTO", sent(MaxOpcode.UPLOAD).single().payload!!["kind"])
        // After a relaunch the text must still appear, so the sent photo outlived the activity.
        app.restart().waitFor("Фото")
    }

    @Test
    fun channelCommentsLoadInPagesOfThirty() {
        app = AppDriver(compose)
        val channel = app.server.chatId("Новости города")!!
        val post = app.server.postMessage(app.server.userId("+70000000003")!!, channel, "Итоги недели")
        repeat(35) { app.server.postComment(app.server.userId("+70000000002")!!, channel, post, "Комментарий ${it + 1}") }
        app.launch().signIn()
        app.tap("Новости города")
        app.tap("Комментарии (35)")
        app.waitFor("Комментарий 6", substring = false)
        assertTrue(app.texts().none { it == "Комментарий 5" })
        app.tap("Показать предыдущие")
        app.waitFor("Комментарий 1")
    }

    @Test
    fun aChannelIsReportedThroughTheShareMenuAndItsDiscussionButtonOpens() {
        app = AppDriver(compose)
        val channel = app.server.chatId("Новости города")!!
        app.server.postMessage(app.server.userId("+70000000003")!!, channel, "Что думаете?", buttons = listOf(mapOf("title" to "Обсудить пост", "url" to "https://example.com/talk")))
        app.launch().signIn()
        app.tap("Новости города")
        // Clears earlier started activities, so the check after Cancel sees only what this flow
        // starts.
        val started = shadowOf(app.context as android.app.Application).apply { clearNextStartedActivities() }
        app.tap("⋮")
        app.tapInMenu("Пожаловаться на канал")
        app.waitFor("Откроется системное меню отправки")
        inDialog("Отмена").onFirst().performClick()
        app.tap("⋮")
        app.tapInMenu("Пожаловаться на канал")
        // Cancelling and opening the confirmation again must not start any activity; only Continue
        // sends the share.
        assertEquals(null, started.nextStartedActivity)
        inDialog("Продолжить").onFirst().performClick()
        compose.waitForIdle()
        // The started activity carries the share intent in EXTRA_INTENT, whose text is the channel
        // name followed by its id in parentheses.
        val share = started.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Новости города (ID $channel)", share.getStringExtra(Intent.EXTRA_TEXT))
        app.tap("Обсудить пост")
        app.waitFor("×", substring = false)
        assertEquals(2, app.texts().count { it == "Обсудить пост" })
    }

    @Test
    fun chatInfoLeavesTheGroupAfterItsConfirmation() {
        open("Друзья", "Я за озеро!")
        app.tap("Друзья")
        app.tap("Покинуть группу")
        app.waitFor("Покинуть группу?")
        inDialog("Покинуть группу").onFirst().performClick()
        compose.waitUntil(10_000) { sent(MaxOpcode.CHAT_LEAVE).isNotEmpty() }
        app.waitFor("Новости города")
        assertTrue(app.texts().none { it == "Друзья" })
    }

    @Test
    fun aNewGroupWithAChosenContactIsListed() {
        app = AppDriver(compose).launch().signIn()
        compose.onNodeWithContentDescription("Создать группу или канал").performClick()
        app.type("Название", "Поход")
        app.tap("Вера Соколова")
        app.tap("Создать")
        compose.waitUntil(10_000) { sent(MaxOpcode.CHAT_CREATE).isNotEmpty() }
        assertEquals(listOf(app.server.userId("+70000000003")), sent(MaxOpcode.CHAT_CREATE).single().payload!!["participantIds"])
        app.restart().waitFor("Поход")
    }

    @Test
    fun ghostModeSendsNoReadMarks() {
        app = AppDriver(compose).launch().signIn()
        app.tab("Настройки")
        app.tap("Чаты")
        app.flip("Режим невидимки")
        app.restart().tap("Борис Петров")
        app.waitFor("Увидимся завтра?")
        // An absence cannot be waited for, so the sleep gives the opened chat time to send any
        // read mark before the check that none arrived.
        Thread.sleep(500)
        compose.waitForIdle()
        assertTrue(sent(MaxOpcode.MARK_READ).isEmpty())
    }
}
