/*
 * Wraps a MaxClient as a Long-to-Unit function whose invoke loads that chat's members.
 */
package ru.obvato.nativeapp

import ru.obvato.nativeapp.protocol.MaxClient

internal class LoadChatMembers(private val client: MaxClient) : (Long) -> Unit {
    override fun invoke(chatId: Long) = client.loadChatMembers(chatId)
}
