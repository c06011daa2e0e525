/*
 * Turns an item-based contentType selector into an index lookup; the index must lie within items.
 */
package ru.obvato.nativeapp.ui

internal class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
