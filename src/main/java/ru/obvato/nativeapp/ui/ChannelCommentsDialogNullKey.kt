/*
 * Function object that returns null for any argument.
 */
package ru.obvato.nativeapp.ui

object ChannelCommentsDialogNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
