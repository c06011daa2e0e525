/*
 * Holds a link as start and end offsets plus its url, visible only within this file.
 */
package ru.obvato.nativeapp.ui

private data class MessageLink(val start: Int, val end: Int, val url: String)
