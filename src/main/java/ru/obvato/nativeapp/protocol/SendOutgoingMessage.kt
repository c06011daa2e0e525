/*
 * Sends a text message tagged with a client-side cid, optionally as a reply, and reconciles the
 * pending local copy with the server's answer. If the response carries no message, the pending
 * entry is only marked sent. Otherwise it is replaced by the parsed server message, and the chat
 * list is refreshed from the returned chat or the new last message. Any exception marks the
 * pending entry failed and publishes an error text.
 */
package ru.obvato.nativeapp.protocol

internal suspend fun MaxClient.sendOutgoingMessage(
    cid: Long,
    text: String,
    replyToMessageId: Long?,
    chatId: Long,
    selfId: Long,
) {
    runCatching {
        val message = buildMap<String, Any?> {
            put("cid", cid)
            put("text", text)
            put("attaches", emptyList<Any>())
            put("elements", emptyList<Any>())
            if (replyToMessageId != null) {
                put(
                    "link",
                    mapOf(
                        "type" to "REPLY",
                        "chatId" to chatId,
                        "messageId" to replyToMessageId,
                    ),
                )
            }
        }
        val payload = buildMap<String, Any?> {
            put("chatId", chatId)
            put("notify", true)
            put("message", message)
        }
        // Opcode 64: send a chat message
        val sendPayload = sendRequest(
            MaxOpcode.MSG_SEND,
            payload,
        ).payload
        val serverMessage = sendPayload?.map("message")
        // A response without a message object still counts as delivered, so the pending entry is
        // marked sent rather than failed.
        if (serverMessage == null || sendPayload == null) {
            markPendingMessageSent(chatId, cid)
            return
        }

        val parsed = parseMessage(chatId, serverMessage, selfId)
        replacePendingMessage(chatId, cid, parsed)
        val chatPayload = sendPayload.map("chat")
        // A returned chat object replaces the cached raw chat and the whole list is rebuilt;
        // without one, only that chat's last message changes.
        if (chatPayload != null) {
            rawChatsCache[chatId] = chatPayload
            rebuildChatsList()
        } else {
            updateChatLastMessage(chatId, parsed)
        }
    }.onFailure { error ->
        markPendingMessageFailed(chatId, cid)
        _actionError.value = error.message ?: "Не удалось отправить сообщение"
    }
}
