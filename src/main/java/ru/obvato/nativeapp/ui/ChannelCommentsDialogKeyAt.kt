/*
 * Turns a per-item key function into one taking an index: i yields key(items[i]), and an
 * out-of-range index throws.
 */
package ru.obvato.nativeapp.ui

import kotlin.jvm.internal.Lambda

class ChannelCommentsDialogKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        val keyFunction = key
        val item = items[it]
        return keyFunction(item)
    }
}
