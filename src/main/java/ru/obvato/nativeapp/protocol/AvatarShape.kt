/*
 * Lists the avatar shapes, each paired with a Russian label string.
 */
package ru.obvato.nativeapp.protocol

enum class AvatarShape(val label: String) {
    CIRCLE("Круг"),
    ROUNDED("Квадрат"),
}
