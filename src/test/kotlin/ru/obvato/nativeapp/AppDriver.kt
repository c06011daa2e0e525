package ru.obvato.nativeapp

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ru.obvato.nativeapp.protocol.MaxClient
import stubs.ChatServer

/** Runs MainActivity against a seeded chat server stand-in, the way a user would: tap, type, wait. */
class AppDriver(val compose: ComposeTestRule) {
    val server = ChatServer().seed().start()
    val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    val storage = AndroidKeyValueStorage(context).apply { putString(MaxClient.SERVER_URL_KEY, server.url) }
    var scenario: ActivityScenario<MainActivity>? = null

    fun launch(chatId: Long? = null): AppDriver {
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
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring).onFirst()
    }

    fun tap(text: String) {
        val node = waitFor(text, substring = false)
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    fun type(field: String, value: String) {
        waitFor(field)
        compose.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).onFirst().performTextInput(value)
    }

    /** Quick setup kept as suggested, then sign-in with the code the stand-in issued. */
    fun signIn(phone: String = "+70000000001"): AppDriver {
        tap("Сохранить и продолжить")
        type("Номер телефона", phone)
        tap("Получить код")
        compose.waitUntil(15_000) { server.codeFor(phone) != null }
        type("Код подтверждения", server.codeFor(phone)!!)
        tap("Войти")
        waitFor("Чаты")
        return this
    }

    /** Every text on the screen, top to bottom. */
    fun texts(): List<String> = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::walk)
        walk(root)
    }
}
