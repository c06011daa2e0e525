/*
 * Lists the message fonts, each carrying its display label.
 */
package ru.obvato.nativeapp.protocol

enum class MessageFont(val label: String) {
    SYSTEM("Системный"),
    SERIF("Книжный"),
    MONO("Моно")
}
