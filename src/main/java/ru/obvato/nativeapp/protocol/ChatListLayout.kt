/*
 * Three chat list layouts, each carrying only a display label.
 */
package ru.obvato.nativeapp.protocol

enum class ChatListLayout(val label: String) {
    STANDARD("Обычный"),
    COMPACT("Плотный"),
    CARDS("Карточки"),
}
