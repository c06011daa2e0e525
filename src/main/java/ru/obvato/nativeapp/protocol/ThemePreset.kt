/*
 * Lists theme presets, each with a string id and a Russian label.
 */
package ru.obvato.nativeapp.protocol

enum class ThemePreset(val id: String, val label: String) {
    DARK_BLUE("dark_blue", "Тёмная"),
    AMOLED("amoled", "AMOLED"),
    VIOLET("violet", "Фиолетовая"),
    EMERALD("emerald", "Изумрудная"),
    ICE("ice", "Ледяная"),
    GRAPHITE("graphite", "Графит"),
    SUNSET("sunset", "Закат");

    companion object {
        /**
         * A null or unmatched id falls back to DARK_BLUE, so the lookup never fails.
         */
        fun fromId(id: String?): ThemePreset = entries.firstOrNull { it.id == id } ?: DARK_BLUE
    }
}
