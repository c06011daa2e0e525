/*
 * Sealed hierarchy of message attachment kinds, so a when over MaxAttachment can cover every case
 * without an else branch; Other keeps just a label for any remaining kind.
 */
package ru.obvato.nativeapp.protocol

sealed class MaxAttachment {
    /**
     * Width and height default to 0, and localUrl to null, when not supplied.
     */
    data class Photo(val url: String, val width: Int = 0, val height: Int = 0, val localUrl: String? = null) : MaxAttachment()
    data class Sticker(val url: String?, val animationUrl: String?) : MaxAttachment()
    /**
     * Thumbnail, token and local URLs may be null; numeric fields default to 0.
     */
    data class VideoAttach(
        val videoId: Long,
        val thumbnailUrl: String?,
        val token: String?,
        val width: Int = 0,
        val height: Int = 0,
        val durationMs: Long = 0,
        val localUrl: String? = null,
        val localThumbnailUrl: String? = null,
    ) : MaxAttachment()
    data class FileAttach(val fileId: Long, val name: String, val sizeBytes: Long) : MaxAttachment()
    data class AudioAttach(val audioId: Long, val url: String?, val durationMs: Long) : MaxAttachment()
    /**
     * pollId is nullable, so a poll may carry no id.
     */
    data class PollAttach(
        val pollId: Long?,
        val title: String,
        val answers: List<MaxPollAnswer>,
        val totalVotes: Int,
        val isMultiple: Boolean,
        val isClosed: Boolean,
    ) : MaxAttachment()
    data class Other(val label: String) : MaxAttachment()
}
