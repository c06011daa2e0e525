/*
 * Drives MainActivity through AppDriver to check that settings, appearance, language, accounts,
 * notifications, the background service and the update entry work, and that their choices persist.
 * Most tests change something and restart the app, then look for the result on screen. Some read
 * the stored values directly through app.storage: the settings JSON under "mymax_settings" and the
 * wallpaper path under "mymax_wallpaper_path". Shadows handle the parts no screen shows: granting
 * the notification permission, the posted notification's intent and the service that was started.
 */
package ru.obvato.nativeapp

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.UpdateFeedServer
import stubs.writeFeed
import java.io.File

/** Settings, appearance, language, accounts, notifications, the background service and the update entry. */
class SettingsJobsTest : AppJobsTest() {
    /**
     * Opens the Settings tab and then the named category inside it.
     */
    private fun settings(category: String) {
        app.tab("Настройки")
        app.tap(category)
    }

    @Test
    fun sheetSwitchesAndThemeStayAfterARestart() {
        app = AppDriver(compose).launch().signIn()
        settings("Чаты")
        // The stored check below expects antiDelete to be false after this one flip.
        app.flip("Антиудаление")
        // This preset is stored as "sunset" in the settings JSON.
        app.tap("Закат")
        val uri = android.net.Uri.parse("content://test/wall.png")
        shadowOf(app.context.contentResolver).registerInputStream(uri, javaClass.getResourceAsStream("/composeResources/ru.obvato.nativeapp.resources/drawable/badge_plus.png"))
        app.tap("Выбрать фото/видео")
        // Answers the picker's activity with RESULT_OK and the registered URI, as a gallery app
        // would.
        app.scenario!!.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri)) }
        app.waitFor("Установлены фото-обои")
        app.restart()
        settings("Чаты")
        app.waitFor("Установлены фото-обои")
        // The picked image must have been copied to a file that exists, whose path is stored.
        assertTrue(File(app.storage.getString("mymax_wallpaper_path")!!).isFile)
        assertEquals(false, org.json.JSONObject(app.storage.getString("mymax_settings")!!).getBoolean("antiDelete"))
        assertEquals("sunset", org.json.JSONObject(app.storage.getString("mymax_settings")!!).getString("themePreset"))
    }

    @Test
    fun aThemeAndTransitionsChosenInAppearanceAreKeptAfterARestart() {
        app = AppDriver(compose).launch().signIn()
        settings("Оформление")
        app.tap("Фиолетовая")
        app.tap("Масштаб")
        app.tap("Медленно")
        app.restart()
        settings("Оформление")
        // An exact match checks the selected state on the option itself.
        app.waitFor("Фиолетовая", substring = false).assertIsSelected()
        app.waitFor("Масштаб", substring = false).assertIsSelected()
        app.waitFor("Медленно", substring = false).assertIsSelected()
    }

    @Test
    fun englishIsChosenAndKept() {
        app = AppDriver(compose).launch().signIn()
        app.tab("Настройки")
        app.tap("English")
        app.waitFor("App language")
        // The English "Settings" shown after a restart proves the language choice was stored.
        app.restart().waitFor("Settings")
    }

    @Test
    fun aSecondAccountIsAddedAndTheFirstSwitchedBack() {
        app = AppDriver(compose).launch().signIn()
        settings("Аккаунт")
        app.tap("Добавить профиль")
        // Signs in a second number through the code flow, adding that account beside the first.
        app.enterWithCode("+70000000002")
        app.waitFor("Анна Смирнова")
        settings("Аккаунт")
        app.waitFor("Борис Петров")
        app.tap("Переключить")
        // Switching back is done when the first account's name is on screen and the added
        // account's name is not.
        compose.waitUntil(15_000) { app.texts().let { "Борис Петров" in it && "Анна Смирнова" !in it } }
    }

    @Test
    fun aSignInAfterALogoutOpensOnTheChats() {
        app = AppDriver(compose).launch().signIn()
        settings("Чаты")
        app.tap("Выйти из аккаунта")
        app.enterWithCode("+70000000002")
        app.waitFor("Анна Смирнова")
    }

    @Test
    fun aMessageInTheBackgroundPostsANotificationThatOpensTheChat() {
        app = AppDriver(compose).launch().signIn()
        app.waitFor("Друзья")
        // The notification permission is granted before the activity drops to CREATED, which puts
        // the app in the background.
        shadowOf(app.context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        app.scenario!!.moveToState(Lifecycle.State.CREATED)
        val chatId = app.server.chatId("Друзья")!!
        app.server.postMessage(app.server.userId("+70000000003")!!, chatId, "Выезжаем в девять")
        val manager = shadowOf(app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        compose.waitUntil(10_000) { manager.allNotifications.isNotEmpty() }
        // savedIntent is the Intent wrapped in the notification's PendingIntent; a missing extra
        // reads as 0 and fails the comparison.
        val intent = shadowOf(manager.allNotifications.single().contentIntent).savedIntent
        assertEquals(chatId, intent.getLongExtra("extra_chat_id", 0))
        app.scenario!!.close()
        // Relaunching the activity from that intent acts as tapping the notification.
        app.scenario = ActivityScenario.launch(intent)
        app.waitFor("Выезжаем в девять")
    }

    @Test
    fun theBackgroundSwitchStartsTheService() {
        app = AppDriver(compose).launch().signIn()
        settings("Приватность")
        app.flip("Фоновая работа")
        // Waits until some service start is recorded; the assertion then takes it and checks that
        // it is the keep-alive service.
        compose.waitUntil(5_000) { shadowOf(app.context as android.app.Application).peekNextStartedService() != null }
        assertEquals(MyMaxKeepAliveService::class.java.name, shadowOf(app.context as android.app.Application).nextStartedService.component!!.className)
    }

    @Test
    fun theUpdateEntryShowsTheNewerReleaseNotes() {
        // nanoTime gives every run its own feed folder.
        val feed = File("target/feed-${System.nanoTime()}").apply { mkdirs() }
        // Writes a feed for version 61 with release notes in Russian and English, pointing at the
        // APK file.
        writeFeed(feed, File(feed, "MyMAX-61.apk").apply { writeBytes(ByteArray(16)) }, 61, "Исправления", "Fixes")
        val server = UpdateFeedServer(feed).start()
        app = AppDriver(compose)
        // The feed URL is set before launch so the app checks the local server.
        app.storage.putString(ApkUpdates.FEED_URL_KEY, server.root)
        app.launch().signIn()
        settings("О приложении")
        app.tap("Проверить обновления")
        app.waitFor("Исправления")
        app.waitFor("Сборка 61")
        server.stop()
    }
}
