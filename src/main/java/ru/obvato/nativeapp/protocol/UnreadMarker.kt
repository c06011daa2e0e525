/*
 * Lists two unread-marker styles, a count or a dot, each with a label.
 */
package ru.obvato.nativeapp.protocol

enum class UnreadMarker(
    val label: String,
) {
    COUNT("Число"),
    DOT("Точка"),
}
