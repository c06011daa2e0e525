/*
 * Maps stored string ids to nickname colouring styles.
 */
package ru.obvato.nativeapp.protocol

/** Nickname colouring style in the profile. */
enum class NicknameStyle(val id: String) {
    THEME("theme"),
    SOLID("solid"),
    RAINBOW("rainbow"),
    GRADIENT("gradient");

    companion object {
        /**
         * Null or unknown ids fall back to THEME, so decoding never fails.
         */
        fun fromId(id: String?): NicknameStyle = entries.firstOrNull { it.id == id } ?: THEME
    }
}
