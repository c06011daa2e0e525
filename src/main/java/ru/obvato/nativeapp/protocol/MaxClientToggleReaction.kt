/*
 * Sends a request to add or remove a reaction on one message, then passes the returned reaction
 * data to applyReactionUpdate. If anything but the caller's cancellation throws, it restores the
 * message's reactions from the caller's snapshot and publishes the error text.
 */
package ru.obvato.nativeapp.protocol

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.update

/**
 * Поставить или снять реакцию и сразу обновить счётчики.
 */
internal suspend fun MaxClient.toggleReactionUpdate(
    remove: Boolean,
    chatId: Long,
    messageId: Long,
    reaction: String,
    prevReactions: List<MaxReactionCounter>,
    prevYour: String?,
) {
    try {
        val res =
            if (remove) {
                sendRequest(
                    MaxOpcode.REACTION_REMOVE,
                    mapOf(
                        "chatId" to chatId,
                        "messageId" to messageId,
                    ),
                )
            } else {
                sendRequest(
                    MaxOpcode.REACTION_ADD,
                    mapOf(
                        "chatId" to chatId,
                        "messageId" to messageId,
                        "reaction" to mapOf("reactionType" to "EMOJI", "id" to reaction),
                    ),
                )
            }

        val payload = res.payload
        // Reaction data may arrive nested under reactionInfo or at the top level of the payload.
        // The top-level payload is used only when it has counters or yourReaction.
        var info = payload?.let { p -> map(p, "reactionInfo") }
        if (info == null && payload != null) {
            if (payload.containsKey("counters") || payload.containsKey("yourReaction")) {
                info = payload
            }
        }
        // A removal is applied even when no reaction data comes back, with a null reaction.
        if (info != null || remove) {
            applyReactionUpdate(chatId, messageId, info, if (remove) null else reaction, remove)
        }
    } catch (e: Throwable) {
        // A timeout rolls back like any failure; the caller's cancellation propagates.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        // The rollback leaves chats with no loaded message list unchanged.
        _messagesByChat.update { cur ->
            cur[chatId]?.let { list ->
                cur + (chatId to list.map { m -> if (m.id == messageId) m.copy(reactions = prevReactions, yourReaction = prevYour) else m })
            } ?: cur
        }
        _actionError.value = e.message ?: "Не удалось обновить реакцию"
    }
}
