/*
 * Orders archived deleted messages by deletedAtMs, newest deletion first, by comparing the two
 * values in swapped order.
 */
package ru.obvato.nativeapp.protocol

class ArchiveDeletionByDeletedAtComparator : Comparator<ArchivedDeletedMessage> {
    override fun compare(a: ArchivedDeletedMessage, b: ArchivedDeletedMessage): Int = compareValues(b.deletedAtMs, a.deletedAtMs)
}
