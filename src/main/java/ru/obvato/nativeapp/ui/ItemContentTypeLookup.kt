package ru.obvato.nativeapp.ui

/**
 * This is the same index adapter as itemKeyLookup, but for content types.
 */
private fun itemContentTypeLookup(items: List<Any?>, contentType: (Any?) -> Any?): (Int) -> Any? = { index ->
    contentType(items[index])
}
