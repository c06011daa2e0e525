/*
 * Turns a per-item key function into one taking an index: i yields key(items[i]), and an
 * out-of-range index throws.
 */
package ru.obvato.nativeapp.ui

class ChannelCommentsDialogKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
