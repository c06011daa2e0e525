/*
 * Puts pinned chats first, because true sorts after false and the operands are swapped.
 */
package ru.obvato.nativeapp.protocol

class ChatPinnedDescendingComparator: Comparator<MaxChat> {
    override fun compare(a: MaxChat, b: MaxChat): Int = compareValues(b.isPinned, a.isPinned)
}
