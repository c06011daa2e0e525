/*
 * Wraps MaxClient.canMarkRead as a function-typed predicate over messages.
 */
package ru.obvato.nativeapp.protocol

internal class CachedLatestForReadPredicate(private val client: MaxClient): (MaxMessage) -> Boolean {
    override fun invoke(item: MaxMessage): Boolean = client.canMarkRead(item)
}
