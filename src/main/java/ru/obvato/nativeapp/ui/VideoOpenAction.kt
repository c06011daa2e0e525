/*
 * Click action for a video attachment: invoking it passes the message id, video id and token to
 * onResolveVideo.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.MutableState

import ru.obvato.nativeapp.protocol.MaxAttachment

internal class VideoOpenAction(
    private val onResolveVideo: (Long, Long, String, (String) -> Unit) -> Unit,
    private val msgId: Long,
    private val video: MaxAttachment.VideoAttach,
    private val fullscreenVideoUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() = openVideo()

    private fun openVideo() {
        // The string handed back goes to a VideoUrlCallback built on fullscreenVideoUrl.
        onResolveVideo(msgId, video.videoId, video.token.orEmpty(), VideoUrlCallback(fullscreenVideoUrl))
    }
}
