/*
 * Data class holding one chat message with its content, reactions, read receipts and delivery
 * flags.
 */
package ru.obvato.nativeapp.protocol

/**
 * Only id, cid, chatId, senderId, timeMs, text, attachSummary and isOutgoing must be given; every
 * other field defaults to empty, null or false.
 */
data class MaxMessage(
    val id: Long,
    val cid: Long,
    val chatId: Long,
    val senderId: Long,
    val timeMs: Long,
    val text: String,
    val attachSummary: String?,
    val attachments: List<MaxAttachment> = emptyList(),
    val replyPreview: MaxReplyPreview? = null,
    val forwardedFromSenderId: Long? = null,
    val reactions: List<MaxReactionCounter> = emptyList(),
    val yourReaction: String? = null,
    val editHistory: List<String> = emptyList(),
    val isOutgoing: Boolean,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val isPending: Boolean = false,
    val isFailed: Boolean = false,
    val readByUserIds: Set<Long> = emptySet(),
    val commentsCount: Int? = null,
    val postButtons: List<MaxPostButton> = emptyList(),
)
