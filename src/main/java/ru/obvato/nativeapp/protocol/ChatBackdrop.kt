/*
 * Chat background styles, each carrying its Russian display label.
 */
package ru.obvato.nativeapp.protocol

enum class ChatBackdrop(val label: String) {
    PLAIN("Однотонный"),
    GLOW("Свечение"),
    DOTS("Точки"),
    GRID("Сетка"),
    WAVES("Волны"),
    AURORA("Сияние"),
}
