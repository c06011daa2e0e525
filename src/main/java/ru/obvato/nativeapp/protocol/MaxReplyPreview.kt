/*
 * Holds a replied-to message's ids and text, with isForward false by default.
 */
package ru.obvato.nativeapp.protocol

data class MaxReplyPreview(
    val messageId: Long,
    val senderId: Long,
    val text: String,
    val isForward: Boolean = false
)
