/*
 * Orders map entries by the timeMs of the last message in each list, oldest first; an empty list
 * counts as time 0.
 */
package ru.obvato.nativeapp.protocol

class LastMessageTimeEntryComparator : Comparator<Map.Entry<*, List<MaxMessage>>> {
    override fun compare(a: Map.Entry<*, List<MaxMessage>>, b: Map.Entry<*, List<MaxMessage>>): Int =
        compareValues(a.value.lastOrNull()?.timeMs ?: 0L, b.value.lastOrNull()?.timeMs ?: 0L)
}
