/*
 * Runs the update flow against a local HTTP feed that serves APKs built and signed during the
 * test: checkRelease reads the feed, prepare fetches or reads a picked APK and checks it, and
 * installer builds the install intent. Each test has its own feed directory and server, and setUp
 * stores the server root under the feed URL key before any call. Rejections map to exception
 * types: InvalidApk for a wrong hash or signer, OldApk for an older build, and MissingFeed when
 * nothing is published.
 */
package ru.obvato.nativeapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateFeedServer
import stubs.sha256
import stubs.writeFeed

/** The update job end to end: the feed stand-in on 127.0.0.1 serves real signed APKs of this app. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealSigningInfo::class, PreadApkFiles::class])
class ApkUpdatesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * System.nanoTime in the name gives each test instance its own feed directory, so files
     * published by one test are not seen by another.
     */
    private val feed = File(TestApk.dir, "feed-${System.nanoTime()}").apply { mkdirs() }
    private val server = UpdateFeedServer(feed).start()

    @Before
    fun setUp() {
        // prepare reports progress on Main, which the blocked test thread would never run.
        Dispatchers.setMain(Dispatchers.Unconfined)
        setAppContext(context)
        AndroidKeyValueStorage(context).putString(ApkUpdates.FEED_URL_KEY, server.root)
        TestApk.installedSigner(context)
    }

    @After
    fun tearDown() {
        server.stop()
        Dispatchers.resetMain()
    }

    /** Publishes an APK of build versionCode signed by alias, under the feed's versionCode. */
    private fun publish(versionCode: Int, alias: String = "run", hash: String? = null) {
        val apk = TestApk.build(feed, versionCode, alias)
        // The hash defaults to the APK's own SHA-256; passing hash makes the feed declare a digest
        // different from the file's.
        writeFeed(feed, apk, versionCode, "Исправления", "Fixes", hash ?: sha256(apk))
    }

    /**
     * runBlocking lets assertThrows, whose block cannot suspend, receive prepare's exception
     * directly.
     */
    private fun prepareLatest() = runBlocking { ApkUpdates.prepare(context, ApkUpdates.checkRelease(false), null) {} }

    @Test
    fun newerReleaseIsVerifiedAndHandedToTheInstaller() = runBlocking {
        publish(61)
        val release = ApkUpdates.checkRelease(true)
        assertEquals(61, release.build)
        assertEquals("Fixes", release.notes)
        // The boolean of checkRelease selects the notes: true returned the second notes string
        // written by publish, and false the first.
        assertEquals("Исправления", ApkUpdates.checkRelease(false).notes)
        val progress = mutableListOf<Int>()
        val apk = ApkUpdates.prepare(context, release, null) { progress += it }
        assertEquals(61L, apk.build)
        // Main is Unconfined here, so each progress report is already in the list when prepare
        // returns.
        assertEquals(100, progress.last())
        val intent = ApkUpdates.installer(context, apk)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data?.scheme)
        assertEquals("ru.obvato.nativeapp.updates", intent.data?.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/verified_updates/${apk.file.name}", intent.data?.path)
    }

    @Test
    fun pickedApkGoesThroughTheSameChecks() = runBlocking {
        val picked = Uri.parse("content://downloads/picked.apk")
        // The same Uri first serves an APK signed with the foreign alias, which must be rejected,
        // then one signed with the default alias; with no release given, only the picked file is
        // checked.
        shadowOf(context.contentResolver).registerInputStream(picked, TestApk.build(feed, 62, "foreign").inputStream())
        assertThrows(InvalidApk::class.java) { runBlocking { ApkUpdates.prepare(context, null, picked) {} } }
        shadowOf(context.contentResolver).registerInputStream(picked, TestApk.build(feed, 62).inputStream())
        assertEquals(62L, ApkUpdates.prepare(context, null, picked) {}.build)
    }

    @Test
    fun wrongSha256IsInvalid() {
        publish(61, hash = "0".repeat(64))
        assertThrows(InvalidApk::class.java) { prepareLatest() }
    }

    @Test
    fun foreignSignerIsInvalid() {
        publish(61, alias = "foreign")
        assertThrows(InvalidApk::class.java) { prepareLatest() }
    }

    @Test
    fun olderVersionIsOld() {
        publish(59)
        assertThrows(OldApk::class.java) { prepareLatest() }
    }

    @Test
    fun missingFeed() {
        assertThrows(MissingFeed::class.java) { runBlocking { ApkUpdates.checkRelease(false) } }
    }
}
