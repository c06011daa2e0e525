/*
 * Switches the open chat. It unsubscribes from a different previous chat and subscribes to chatId
 * unless that chat is already the previous one. It then loads chatId's history in every case,
 * including reopening the same chat.
 */
package ru.obvato.nativeapp.protocol

internal suspend fun MaxClient.openChatAndSyncSubscriptions(
    previousChatId: Long?,
    chatId: Long,
) {
    if (previousChatId != null && previousChatId != chatId) {
        requestChatSubscription(previousChatId, false)
    }
    if (previousChatId == null || previousChatId != chatId) {
        requestChatSubscription(chatId, true)
    }
    loadChatHistory(chatId)
}
