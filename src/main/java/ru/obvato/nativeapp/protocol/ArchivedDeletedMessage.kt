package ru.obvato.nativeapp.protocol

/** Удалённое сообщение, сохранённое в локальный архив. */
data class ArchivedDeletedMessage(
    val messageId: Long,
    val chatId: Long,
    val chatTitle: String,
    val senderName: String,
    val text: String,
    val attachSummary: String?,
    val timeMs: Long,
    val deletedAtMs: Long,
    val senderId: Long = 0L,
    val outgoing: Boolean = false,
    val attachments: List<MaxAttachment> = emptyList(),
)
