/*
 * PlatformAudioPlayer on MediaPlayer: one track at a time. playingUrl holds the url that plays, or
 * an empty string when nothing does.
 */
package ru.obvato.nativeapp

import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AndroidAudioPlayer : PlatformAudioPlayer {
    private val _playingUrl = MutableStateFlow("")
    override val playingUrl: StateFlow<String> = _playingUrl
    private var player: MediaPlayer? = null

    // A second tap on the playing url stops it; any other url replaces the current track.
    override fun togglePlay(url: String) {
        val same = _playingUrl.value == url
        stop()
        if (same) return
        try {
            player = MediaPlayer().apply {
                setDataSource(url)
                setOnPreparedListener { it.start() }
                setOnCompletionListener { stop() }
                setOnErrorListener { _, _, _ -> stop(); true }
                prepareAsync()
            }
            _playingUrl.value = url
        } catch (_: Throwable) {
            stop()
        }
    }

    override fun stop() {
        player?.runCatching { release() }
        player = null
        _playingUrl.value = ""
    }
}
