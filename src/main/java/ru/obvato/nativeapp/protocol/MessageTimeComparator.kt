/*
 * Orders messages by timeMs ascending, so older messages sort first.
 */
package ru.obvato.nativeapp.protocol

class MessageTimeComparator : Comparator<MaxMessage> {
    override fun compare(
        a: MaxMessage,
        b: MaxMessage,
    ) = compareValues(a.timeMs, b.timeMs)
}
