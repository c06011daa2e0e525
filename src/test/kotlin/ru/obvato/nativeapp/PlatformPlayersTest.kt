/*
 * Checks that the platform video composables follow a change of their source string while they
 * stay on screen. Each test composes one into a bare ComponentActivity and waits for Compose to
 * settle. It then moves the shared state from the first URI to the second and inspects the Android
 * view that composable made. For the player that is the VideoView's URI. For the wallpaper it is
 * the DataSource the shadowed MediaPlayer is asked for once the TextureView's surface arrives.
 */
package ru.obvato.nativeapp

import android.content.ComponentName
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.TextureView
import android.view.View
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The video player and the video wallpaper play a new source that arrives while they stay on screen. */
@RunWith(RobolectricTestRunner::class)
class PlatformPlayersTest {
    /**
     * The empty rule launches no activity of its own, so the helper starts one through
     * ActivityScenario and uses the rule only to wait for Compose to go idle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Both composable lambdas read this state, so writing it recomposes the existing composition
     * rather than creating a new one.
     */
    private val source = mutableStateOf("content://test/first.mp4")

    private fun viewsAfterTheSourceChanges(content: @Composable () -> Unit): List<View> {
        // Registers ComponentActivity with the shadowed package manager so ActivityScenario.launch
        // can resolve it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        val scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
        // The first source must be composed before the change, so the switch below reaches the
        // views as an update and not as their initial value.
        compose.waitForIdle()
        source.value = "content://test/second.mp4"
        compose.waitForIdle()
        var views = emptyList<View>()
        // onActivity runs on the main thread; the views are copied out through the captured var,
        // and allViews walks the decor view and all its descendants.
        scenario.onActivity { views = it.window.decorView.allViews.toList() }
        return views
    }

    @Test
    fun theVideoPlayerLoadsTheNewUrl() {
        // single() fails if the composable created no VideoView or more than one.
        val view = viewsAfterTheSourceChanges { PlatformVideoPlayer(source.value, Modifier) }.filterIsInstance<VideoView>().single()
        assertEquals("content://test/second.mp4", shadowOf(view).videoURIString)
    }

    @Test
    fun theVideoWallpaperPlaysTheNewPath() {
        val asked = mutableListOf<DataSource>()
        // Records every DataSource the shadowed MediaPlayer is asked about and answers each with a
        // default MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider { asked += it; ShadowMediaPlayer.MediaInfo() }
        val view = viewsAfterTheSourceChanges { ChatWallpaperBackground(source.value, isVideo = true, modifier = Modifier) }
            .filterIsInstance<TextureView>().single()
        // Robolectric shows no real surface, so the listener is called by hand; the expected list
        // holds only the second source, so the player must be given the value current when the
        // surface appears.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1, 1)
        // toDataSource builds the same key the shadow derives from the content URI, so the list
        // comparison is exact.
        assertEquals(listOf(DataSource.toDataSource(context, Uri.parse("content://test/second.mp4"))), asked)
    }
}
