/*
 * Wraps a MaxClient as a Long-to-Unit function whose invoke loads that chat's members.
 */
package ru.obvato.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.obvato.nativeapp.protocol.MaxClient

internal class LoadChatMembersRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    MaxClient::class.java,
    "loadChatMembers",
    "loadChatMembers(J)V",
    0,
), Function1<Long, Any?> {
    /**
     * Any receiver other than a MaxClient fails the cast.
     */
    override fun invoke(chatId: Long) = (receiver as MaxClient).loadChatMembers(chatId)
}
