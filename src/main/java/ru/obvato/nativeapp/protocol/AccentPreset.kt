/*
 * Fixed accent color presets, each pairing the id that gets persisted with a label shown to the
 * user.
 */
package ru.obvato.nativeapp.protocol

/**
 * Готовые цвета акцента.
 * Сохраняется id пресета, а не само значение цвета.
 */
enum class AccentPreset(val id: String, val label: String) {
    FOLLOW_THEME("follow_theme", "Цвет темы"),
    OCEAN("ocean", "Океан"),
    AMETHYST("amethyst", "Аметист"),
    MINT("mint", "Мята"),
    ROSE("rose", "Роза"),
    AMBER("amber", "Янтарь"),
    CUSTOM("custom", "Свой цвет");

    /**
     * fromId scans entries in declaration order. If two entries ever shared an id, the earlier one
     * would win.
     */
    companion object {
        /** Неизвестный или пустой id — цвет темы. */
        fun fromId(id: String?): AccentPreset =
            entries.firstOrNull { it.id == id } ?: FOLLOW_THEME
    }
}
