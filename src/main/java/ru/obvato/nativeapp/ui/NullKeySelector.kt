/*
 * Key selector that returns null for every item and ignores its argument.
 */
package ru.obvato.nativeapp.ui

internal object NullKeySelector : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
