/*
 * Provides one shared function instance that ignores its argument entirely.
 */
package ru.obvato.nativeapp.ui

/**
 * Ignores its argument and returns null for every item.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
