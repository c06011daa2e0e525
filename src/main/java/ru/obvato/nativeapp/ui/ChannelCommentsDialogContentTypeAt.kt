/*
 * Adapts a per-item content-type function to indices: calling it with 2 returns
 * contentType(items[2]), read from the held list at call time.
 */
package ru.obvato.nativeapp.ui

import kotlin.jvm.internal.Lambda

class ChannelCommentsDialogContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        val contentTypeFunction = contentType
        val item = items[it]
        return contentTypeFunction(item)
    }
}
