/*
 * Text size choices for lists, each with a label and an integer offset.
 */
package ru.obvato.nativeapp.protocol

enum class ListTextSize(val label: String, val offset: Int) {
    SMALL("Мелкий", -2),
    NORMAL("Обычный", 0),
    LARGE("Крупный", 2)
}
