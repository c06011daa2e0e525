/*
 * Receives a resolved video URL and writes it into the fullscreen video holder, which opens the
 * player wherever that holder is read.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class VideoUrlCallback(
    private val fullscreenVideoUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        fullscreenVideoUrl.value = url
    }
}
