package ru.obvato.nativeapp

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.obvato.nativeapp.protocol.MaxClient
import stubs.ChatServer

/** Runs MainActivity against a seeded chat server stand-in, the way a user would: tap, type, wait. */
class AppDriver(val compose: ComposeTestRule) {
    val server = ChatServer().seed().start()
    val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    val storage = AndroidKeyValueStorage(context).apply { putString(MaxClient.SERVER_URL_KEY, server.url) }
    var scenario: ActivityScenario<MainActivity>? = null

    fun launch(chatId: Long? = null): AppDriver {
        // A device starts the manifest's providers with the process; compose resources needs its own.
        context.contentResolver.acquireContentProviderClient("ru.obvato.nativeapp.resources.AndroidContextProvider")?.close()
        val intent = Intent(context, MainActivity::class.java)
        chatId?.let { intent.putExtra("extra_chat_id", it) }
        scenario = ActivityScenario.launch(intent)
        return this
    }

    fun restart(chatId: Long? = null): AppDriver {
        scenario?.close()
        return launch(chatId)
    }

    fun stop() {
        scenario?.close()
        server.stop()
    }

    fun waitFor(text: String, substring: Boolean = true, timeout: Long = 15_000): SemanticsNodeInteraction {
        runCatching { compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { throw AssertionError("'$text' not on screen: ${texts()}", it) }
        return compose.onAllNodesWithText(text, substring).onFirst()
    }

    fun tap(text: String, substring: Boolean = false) {
        val node = waitFor(text, substring)
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Scrolls the first scrollable list that holds the text until it shows. */
    fun scrollTo(text: String) {
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring = true)) }.isSuccess
            }
        }
    }

    /** Taps a tab of the bottom bar, the last node with that text. */
    fun tab(label: String) {
        waitFor(label, substring = false)
        compose.onAllNodesWithText(label).onLast().performClick()
        compose.waitForIdle()
    }

    /** Taps an item of the open dropdown menu or popup. */
    fun tapInMenu(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasAnyAncestor(isPopup())).onFirst().performClick()
        compose.waitForIdle()
    }

    /** Flips the switch of the settings row with this title: the first switch after the title among its siblings. */
    fun flip(title: String) {
        waitFor(title, substring = false)
        val label = compose.onAllNodesWithText(title).fetchSemanticsNodes().first()
        val siblings = label.parent!!.children
        val switch = siblings.drop(siblings.indexOfFirst { it.id == label.id }).first { SemanticsProperties.ToggleableState in it.config }
        compose.onNode(SemanticsMatcher("switch of $title") { it.id == switch.id }).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    fun type(field: String, value: String) {
        waitFor(field)
        compose.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).onFirst().performTextInput(value)
    }

    /** Quick setup kept as suggested, then sign-in with the code the stand-in issued. */
    fun signIn(phone: String = "+70000000001"): AppDriver {
        tap("Сохранить и продолжить")
        return enterWithCode(phone)
    }

    /** The phone, then the code the stand-in issued for it. */
    fun enterWithCode(phone: String): AppDriver {
        type("Номер телефона", phone)
        tap("Получить код")
        compose.waitUntil(15_000) { server.codeFor(phone) != null }
        type("Код подтверждения", server.codeFor(phone)!!)
        tap("Войти")
        waitFor("Чаты")
        return this
    }

    /** Every text on the screen, top to bottom. */
    fun texts(): List<String> {
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::walk)
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
    }
}

/** A job test: MainActivity under Robolectric against the stand-ins, driven by app. */
@RunWith(RobolectricTestRunner::class)
abstract class AppJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var app: AppDriver

    @After
    fun stop() = app.stop()
}
