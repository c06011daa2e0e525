/*
 * Orders chats so pinned ones come first, by comparing b against a.
 */
package ru.obvato.nativeapp.protocol

class PinnedDescendingComparator : Comparator<MaxChat> {
    override fun compare(
        a: MaxChat,
        b: MaxChat,
    ) = compareValues(b.isPinned, a.isPinned)
}
