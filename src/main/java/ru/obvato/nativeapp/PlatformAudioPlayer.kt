/*
 * Contract for platform audio playback that exposes the playing URL as observable state.
 */
package ru.obvato.nativeapp

import kotlinx.coroutines.flow.StateFlow

/**
 * Платформо-специфичный аудиоплеер.
 */
interface PlatformAudioPlayer {
    val playingUrl: StateFlow<String>
    fun togglePlay(url: String)
    fun stop()
}
