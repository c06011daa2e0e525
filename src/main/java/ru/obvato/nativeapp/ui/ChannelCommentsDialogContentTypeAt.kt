/*
 * Adapts a per-item content-type function to indices: calling it with 2 returns
 * contentType(items[2]), read from the held list at call time.
 */
package ru.obvato.nativeapp.ui

class ChannelCommentsDialogContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
