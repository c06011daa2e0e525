package ru.obvato.nativeapp.ui

/**
 * Turns a per-item key function into an index lookup, and index must be within items.
 */
private fun itemKeyLookup(items: List<Any?>, key: (Any?) -> Any?): (Int) -> Any? = { index -> key(items[index]) }
