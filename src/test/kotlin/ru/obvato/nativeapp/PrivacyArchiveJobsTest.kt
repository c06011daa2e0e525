/*
 * Drives MainActivity through AppDriver to check hidden and PIN-locked chats and the archive of
 * messages that another user deleted. Helpers wrap the repeated steps: typing a PIN and pressing a
 * button, hiding a chat from its long-press menu, and reading FLAG_SECURE off the activity window.
 * Edits and deletions are sent from app.server, and the tests wait on screen text rather than
 * sleeping. They restart the app to show that marks and archived items persist.
 */
package ru.obvato.nativeapp

import android.view.WindowManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Private chats and the deleted-messages archive, through MainActivity and the chat server stand-in. */
class PrivacyArchiveJobsTest : AppJobsTest() {
    /**
     * Waits up to ten seconds until no node carries this text; a node that stays makes waitUntil
     * throw.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * The same "PIN" field takes each entry, so every step types into it and then presses the
     * button that moves on.
     */
    private fun pin(value: String, button: String) {
        app.type("PIN", value)
        app.tap(button)
    }

    /** Sets the PIN from the chat's menu, which hides the chat. */
    private fun hide(chat: String) {
        // An exact match picks the chat row itself, not another text that merely contains the
        // name.
        app.waitFor(chat, substring = false).performTouchInput { longClick() }
        app.tap("Приватность")
        pin("123456", "Далее")
        pin("123456", "Сохранить")
        // Hiding counts as done only once the chat has left the list.
        gone(chat)
    }

    private fun secure(): Boolean {
        var flags = 0
        app.scenario!!.onActivity { flags = it.window.attributes.flags }
        // Infix and binds tighter than !=, so this reads (flags and FLAG_SECURE) != 0.
        return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    }

    @Test
    fun aHiddenChatLeavesTheListAndALockedOneOpensOnlyWithThePin() {
        app = AppDriver(compose).launch().signIn()
        hide("Друзья")
        // A wrong PIN must be refused with "Неверный PIN" before the right one opens the privacy
        // screen.
        compose.onNodeWithContentDescription("Приватность").performClick()
        pin("000000", "Далее")
        app.waitFor("Неверный PIN")
        pin("123456", "Далее")
        // Puts the chat under the PIN, which returns it to the list but asks for the PIN when it
        // is opened.
        app.tap("Под PIN")
        app.tap("Закрыть")
        app.tap("Друзья")
        pin("123456", "Открыть")
        app.waitFor("Куда поедем в субботу?")
        // The window must carry FLAG_SECURE while the unlocked chat is showing.
        compose.waitUntil(5_000) { secure() }
        // Dropping to CREATED and resuming acts as leaving the app and coming back; the locked
        // chat's text must go and the flag must clear.
        app.scenario!!.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        gone("Куда поедем в субботу?")
        compose.waitUntil(5_000) { !secure() }
    }

    @Test
    fun aLockedDialogAsksForThePinFromAProfileAndShowsNoTextOrCount() {
        app = AppDriver(compose).launch().signIn()
        // An exact "3" is shown before locking; afterwards an exact "2" appears and no "3"
        // remains, so the locked dialog's count no longer adds to what is shown.
        app.waitFor("3", substring = false)
        hide("Борис Петров")
        compose.onNodeWithContentDescription("Приватность").performClick()
        pin("123456", "Далее")
        app.tap("Под PIN")
        app.tap("Закрыть")
        app.waitFor("2", substring = false)
        assertTrue(app.texts().none { it == "3" })
        compose.onNodeWithContentDescription("Поиск").performClick()
        app.type("Чаты, каналы и сообщения", "Увидимся")
        // The search of the local cache must finish without listing the locked dialog's message.
        app.waitFor("Найдено в локальном кэше")
        assertTrue(app.texts().none { "Увидимся завтра?" in it })
        app.tab("Контакты")
        app.waitFor("Контакты (2)")
        app.tap("Борис Петров")
        app.tap("Написать")
        // Opening the dialog from the contact's profile still asks for the PIN.
        pin("123456", "Открыть")
        app.waitFor("Увидимся завтра?")
    }

    @Test
    fun aMessageAnotherUserDeletesStaysMarkedAndIsKeptInTheArchive() {
        app = AppDriver(compose).launch().signIn()
        val server = app.server
        // chatId and userId return null for an unknown name or number, so !! stops the test at
        // once.
        val chat = server.chatId("Друзья")!!
        val vera = server.userId("+70000000003")!!
        app.tap("Друзья")
        app.waitFor("Я за озеро!")
        // /files/501 is the seeded sunset photo (the stand-in numbers uploads from 501).
        val id = server.postMessage(vera, chat, "Встречаемся у озера", listOf(mapOf("_type" to "PHOTO", "url" to "/files/501", "width" to 320, "height" to 240)))
        app.waitFor("Встречаемся у озера")
        server.editMessage(vera, chat, id, "Встречаемся у причала")
        // The edit must keep the earlier text under the "Было до изменения:" label.
        app.waitFor("Было до изменения:")
        server.deleteMessage(vera, chat, id)
        app.waitFor("Удалено")
        // Archived media sits in a folder keyed by the user id of +70000000001, the account whose
        // own deletion is checked below.
        val media = File(app.context.filesDir, "deleted_media/${server.userId("+70000000001")}")
        // Exactly one file, the photo of the deleted message, must be copied there.
        compose.waitUntil(10_000) { media.listFiles().orEmpty().size == 1 }
        val anna = server.userId("+70000000001")!!
        val mine = server.postMessage(anna, chat, "Это я удалю сама")
        app.waitFor("Это я удалю сама")
        server.deleteMessage(anna, chat, mine)
        // A message this account deletes itself disappears rather than staying marked.
        gone("Это я удалю сама")
        // After a restart the edited text and the deletion mark must still be shown from storage.
        app.restart().tap("Друзья")
        app.waitFor("Встречаемся у причала")
        app.waitFor("Удалено")
        app.restart().tab("Настройки")
        app.tap("Чаты")
        // The count is 1 because only the other user's deletion is archived.
        app.waitFor("Сохранено сообщений: 1")
        app.tap("Архив удалённых")
        app.waitFor("Встречаемся у причала")
        // Takes the last clickable sibling of the "Архив удалённых (1)" header; emptying the
        // archive must also delete the saved media file.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Архив удалённых (1)"))).onLast().performClick()
        app.waitFor("Архив удалённых сообщений пуст")
        assertEquals(0, media.listFiles().orEmpty().size)
    }
}
