/*
 * Applies base first; when base ties, it orders chats by lastEventTimeMs, newest first.
 */
package ru.obvato.nativeapp.protocol

class ChatPinnedThenLastEventComparator(private val base: Comparator<MaxChat>) : Comparator<MaxChat> {
    override fun compare(a: MaxChat, b: MaxChat): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues(b.lastEventTimeMs, a.lastEventTimeMs)
}
