/*
 * Avatar size choices, each with a Russian label and a size offset of −6, 0 or +6.
 */
package ru.obvato.nativeapp.protocol

enum class ChatAvatarSize(val label: String, val sizeOffset: Int) {
    SMALL("Маленькие", -6),
    STANDARD("Средние", 0),
    LARGE("Большие", 6),
}
