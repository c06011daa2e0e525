/*
 * Function object that returns null for any argument.
 */
package ru.obvato.nativeapp.ui

import kotlin.jvm.internal.Lambda

object ChannelCommentsDialogNullKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
