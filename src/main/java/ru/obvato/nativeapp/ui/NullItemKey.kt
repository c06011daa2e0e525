package ru.obvato.nativeapp.ui

/**
 * Ignores its argument and returns null for every item.
 */
private val NullItemKey: (Any?) -> Any? = { null }
