/*
 * Wraps another chat comparator. Only when that comparator reports a tie does it order chats by
 * lastEventTimeMs, newest first.
 */
package ru.obvato.nativeapp.protocol

class ThenByLastEventDescendingComparator(
    private val comparator: Comparator<MaxChat>
) : Comparator<MaxChat> {
    override fun compare(
        a: MaxChat,
        b: MaxChat,
    ): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(b.lastEventTimeMs, a.lastEventTimeMs)
    }
}
