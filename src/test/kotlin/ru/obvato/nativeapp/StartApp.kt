package ru.obvato.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.UpdateFeedServer
import stubs.writeFeed
import java.io.File

/**
 * The start (see README): the chat server stand-in on 127.0.0.1 with seeded users and chats, and the
 * update feed stand-in serving a signed APK of this app with a higher versionCode, the app pointed at
 * both, MainActivity launched under Robolectric, quick setup and sign-in done as a user would; then
 * it prints the texts the screen shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RealSigningInfo::class, PreadApkFiles::class])
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val feed = File(TestApk.dir, "start-feed").apply { mkdirs() }
        writeFeed(feed, TestApk.build(feed, 61), 61, "Исправления и ускорение", "Fixes and speed-ups")
        val updates = UpdateFeedServer(feed).start()
        val app = AppDriver(compose)
        app.storage.putString(ApkUpdates.FEED_URL_KEY, updates.root)
        TestApk.installedSigner(app.context)
        app.launch().signIn()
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
        updates.stop()
    }
}
