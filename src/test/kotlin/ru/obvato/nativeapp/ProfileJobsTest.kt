/*
 * Drives MainActivity through AppDriver to check editing the own profile, writing to a group
 * member, nickname colour and badge marks. Helpers read the requests app.server received by
 * opcode, replace a text field found by its label, and wait for a mark shown as a content
 * description. Photo picks are answered through Robolectric: a content URI is registered with the
 * content resolver and returned as the result of the activity the picker started. Assertions check
 * both the screen and the payloads the server received.
 */
package ru.obvato.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obvato.nativeapp.protocol.BadgeStore
import ru.obvato.nativeapp.protocol.MaxOpcode

/** The own profile, another user's profile, appearance and badges, through MainActivity and the stand-in. */
class ProfileJobsTest : AppJobsTest() {
    /**
     * Every request the server received with this opcode, in the order they arrived.
     */
    private fun sent(opcode: Int) = app.server.received.filter { it.opcode == opcode }

    /**
     * Waits for the label, then replaces the text of the first editable node whose text matches
     * it, since a field's label is part of its text semantics.
     */
    private fun replace(field: String, value: String) =
        app.waitFor(field).let { compose.onAllNodes(hasSetTextAction() and hasText(field)).onFirst().performTextReplacement(value) }

    /**
     * Badge marks are matched by content description, not by visible text.
     */
    private fun waitForMark(title: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(title).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun anEditedNameAndPhotoAreSavedAndTheNameShowsOnTheProfile() {
        app = AppDriver(compose).launch().signIn()
        app.tap("Профиль")
        app.waitFor("Люблю путешествия и кофе")
        // The dialog's loading spinner never lets Compose idle, so the clock is stepped by hand until the form shows.
        compose.mainClock.autoAdvance = false
        compose.onAllNodes(hasText("Редактировать профиль")).onFirst().performClick()
        // Each poll steps one frame by hand and then looks for the "Фамилия" field, for up to
        // fifteen seconds.
        compose.waitUntil(15_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText("Фамилия")).fetchSemanticsNodes().isNotEmpty() }
        // Automatic advancing is switched back on once the form shows, so the later taps and waits
        // run normally.
        compose.mainClock.autoAdvance = true
        replace("Имя", "Аня")
        val uri = Uri.parse("content://test/me.png")
        // A PNG from the app's own resources serves as the picked image's content.
        shadowOf(app.context.contentResolver).registerInputStream(uri, javaClass.getResourceAsStream("/composeResources/ru.obvato.nativeapp.resources/drawable/badge_plus.png"))
        app.tap("Выбрать фото")
        // Answers the activity the photo picker started with RESULT_OK and the URI, as a gallery
        // app would.
        app.scenario!!.onActivity { activity ->
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        app.waitFor("Убрать фото")
        app.tap("Сохранить")
        app.waitFor("Аня Смирнова")
        // There must be exactly one PROFILE_UPDATE, and it carries the unchanged description
        // together with the new photo.
        val saved = sent(MaxOpcode.PROFILE_UPDATE).single().payload!!
        assertEquals("Люблю путешествия и кофе", saved["description"])
        assertNotNull(saved["photo"])
    }

    @Test
    fun aMembersProfileWritesToThemInANewDialog() {
        app = AppDriver(compose).launch().signIn()
        app.tap("Друзья")
        app.waitFor("Я за озеро!")
        // The first tap on "Друзья" opens the chat from the list; the second opens the chat's info
        // with its member list.
        app.tap("Друзья")
        app.waitFor("Участники")
        // Scrolls the first scrollable container until the member's row is composed, because a
        // lazy list composes only the rows in view.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Вера Соколова"))
        app.tap("Вера Соколова")
        app.tap("Написать")
        app.waitFor("Сообщение...")
        app.waitFor("Вера Соколова")
        // The new dialog is created with only the other user's id as a participant.
        assertEquals(listOf(app.server.userId("+70000000003")), sent(MaxOpcode.CHAT_CREATE).single().payload!!["participantIds"])
    }

    @Test
    fun aNicknameColourIsKeptAfterARestart() {
        app = AppDriver(compose).launch().signIn()
        app.tap("Профиль")
        app.tap("🎨")
        app.tap("Цвет")
        // The colour is typed in lower case and later expected as "#FF0000", so the value kept
        // after a restart is upper case.
        replace("Основной цвет", "#ff0000")
        app.restart().tap("Профиль")
        app.tap("🎨")
        app.waitFor("#FF0000")
    }

    @Test
    fun awardedBadgesShowTheirMarksOnTheProfileAndInBubbles() {
        app = AppDriver(compose)
        // Badges are written to storage before launch, so the first screens read them.
        BadgeStore(app.storage).run {
            award(app.server.userId("+70000000001")!!, "verified")
            award(app.server.userId("+70000000003")!!, "tester")
        }
        app.launch().signIn()
        app.tap("Друзья")
        app.waitFor("Я за озеро!")
        waitForMark("Тестер")
        // Goes back to the chat list, where the "Профиль" entry is.
        app.tap("←")
        app.tap("Профиль")
        waitForMark("Проверенный")
    }
}
