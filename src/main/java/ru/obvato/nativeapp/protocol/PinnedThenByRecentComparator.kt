/*
 * Adds a newest-first time order on top of an existing comparator. Wrapping PinnedChatComparator
 * gives pinned chats first, with each group sorted by latest event.
 */
package ru.obvato.nativeapp.protocol

/**
 * Applies [previousComparator] first; on ties, orders chats by
 * most recent event time first.
 */
class PinnedThenByRecentComparator(
    private val previousComparator: Comparator<MaxChat>
) : Comparator<MaxChat> {
    override fun compare(a: MaxChat, b: MaxChat): Int {
        val host = previousComparator.compare(a, b)
        // A nonzero result from the earlier comparator is final, so a pinned chat and an unpinned
        // one never reach the time check.
        if (host != 0) return host
        // Ties: most recent event first.
        return (b.lastEventTimeMs.compareTo(a.lastEventTimeMs))
    }
}
