/*
 * Chat density options with stored ids and labels; an unknown id yields COMFORTABLE.
 */
package ru.obvato.nativeapp.protocol

enum class ChatDensity(val id: String, val label: String) {
    COMFORTABLE("comfortable", "Свободно"), COMPACT("compact", "Компактно");
    companion object { fun fromId(id: String) = entries.firstOrNull { it.id == id } ?: COMFORTABLE }
}
