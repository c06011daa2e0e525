/*
 * Turns an item-based key selector into an index lookup; the index must lie within items.
 */
package ru.obvato.nativeapp.ui

internal class ItemKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
