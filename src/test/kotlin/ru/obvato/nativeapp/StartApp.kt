package ru.obvato.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (see README): the chat server stand-in on 127.0.0.1 with seeded users and chats, the app
 * pointed at it, MainActivity launched under Robolectric, quick setup and sign-in done as a user would;
 * then it prints the texts the screen shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = AppDriver(compose).launch().signIn()
        app.waitFor("Друзья")
        println("Screen texts:\n" + app.texts().joinToString("\n") { "  $it" })
        val shot = File(System.getProperty("start.screenshot", "target/start.png"))
        app.scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${shot.absolutePath}")
        app.stop()
    }
}
