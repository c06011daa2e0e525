package ru.obvato.nativeapp.ui

/**
 * Shared stateless function object that maps every input, including null, to null.
 */
object ChatInfoItemKeyNull : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
