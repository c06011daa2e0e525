/*
 * Puts pinned chats before unpinned ones. Chats with the same pin state compare as equal, which
 * leaves the tie to a later ordering.
 */
package ru.obvato.nativeapp.protocol

/**
 * Sort comparator that puts pinned chats above unpinned ones.
 */
class PinnedChatComparator() : Comparator<MaxChat> {
    override fun compare(a: MaxChat, b: MaxChat): Int {
        // Arguments swapped so that pinned (true) sorts first.
        return (b.isPinned.compareTo(a.isPinned))
    }
}
