/*
 * Exposes the active colour palette as one global object whose getters always read through a
 * Compose state holder, so composables that read a colour recompose when the palette is swapped.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import ru.obvato.nativeapp.protocol.ThemePreset

object MyMaxColors {
    /**
     * Starts on the DARK_BLUE preset; assigning a new palette from within the module updates every
     * reader at once, since no colour is cached.
     */
    internal var current by mutableStateOf(paletteForPreset(ThemePreset.DARK_BLUE))

    val background: Color
        get() = current.background
    val surface: Color
        get() = current.surface
    val surfaceAlt: Color
        get() = current.surfaceAlt
    val divider: Color
        get() = current.divider
    val incomingBubble: Color
        get() = current.incomingBubble
    val outgoingBubble: Color
        get() = current.outgoingBubble
    val accent: Color
        get() = current.accent
    val accentBright: Color
        get() = current.accentBright
    val textPrimary: Color
        get() = current.textPrimary
    val textSecondary: Color
        get() = current.textSecondary
    val danger: Color
        get() = current.danger
    val success: Color
        get() = current.success
    val warning: Color
        get() = current.warning
}
