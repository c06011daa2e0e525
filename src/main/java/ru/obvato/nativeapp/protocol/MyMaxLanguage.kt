/*
 * Language entries keyed by id; fromId returns RUSSIAN for null or unknown ids.
 */
package ru.obvato.nativeapp.protocol

enum class MyMaxLanguage(val id: String, val label: String) {
    RUSSIAN("ru", "Русский"),
    ENGLISH("en", "English");

    companion object {
        fun fromId(id: String?): MyMaxLanguage = entries.firstOrNull { it.id == id } ?: RUSSIAN
    }
}
