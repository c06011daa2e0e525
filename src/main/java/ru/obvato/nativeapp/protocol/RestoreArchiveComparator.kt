/*
 * Orders messages by timeMs ascending, so older messages come first.
 */
package ru.obvato.nativeapp.protocol

class RestoreArchiveComparator : Comparator<MaxMessage> {
    override fun compare(a: MaxMessage, b: MaxMessage): Int = compareValues(a.timeMs, b.timeMs)
}
