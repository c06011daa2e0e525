/*
 * Holds one full set of theme colours; the last five have defaults, so a preset needs to supply
 * only the first eight.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.ui.graphics.Color

data class MyMaxPalette(
    val background: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val divider: Color,
    val incomingBubble: Color,
    val outgoingBubble: Color,
    val accent: Color,
    val accentBright: Color,
    val textPrimary: Color = Color(0xFFF5F5F5),
    val textSecondary: Color = Color(0xFF9BACBD),
    val danger: Color = Color(0xFFE57373),
    val success: Color = Color(0xFF66BB6A),
    val warning: Color = Color(0xFFFFB74D),
)
