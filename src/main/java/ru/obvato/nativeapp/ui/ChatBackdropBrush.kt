/*
 * Fill for a backdrop's preview tile in ChatBackdropPicker. It uses the accent tints of
 * ChatBackdropLayer; the patterned styles are approximated by repeating gradients, since a tile is
 * filled with one brush.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import ru.obvato.nativeapp.protocol.ChatBackdrop

fun ChatBackdrop.backdropBrush(): Brush {
    val accent = MyMaxColors.accentBright
    val line = accent.copy(alpha = 0.11f)
    return when (this) {
        ChatBackdrop.PLAIN -> SolidColor(MyMaxColors.background)
        ChatBackdrop.GLOW -> Brush.radialGradient(listOf(accent.copy(alpha = 0.16f), accent.copy(alpha = 0.035f), Color.Transparent))
        ChatBackdrop.DOTS -> Brush.radialGradient(0f to accent.copy(alpha = 0.22f), 0.2f to Color.Transparent, radius = 12f, tileMode = TileMode.Repeated)
        ChatBackdrop.GRID -> Brush.linearGradient(0f to line, 0.1f to line, 0.1f to Color.Transparent, start = Offset.Zero, end = Offset(0f, 26f), tileMode = TileMode.Repeated)
        ChatBackdrop.WAVES -> Brush.linearGradient(listOf(line, Color.Transparent, line), start = Offset.Zero, end = Offset(22f, 22f), tileMode = TileMode.Repeated)
        ChatBackdrop.AURORA -> Brush.linearGradient(listOf(accent.copy(alpha = 0.21f), Color.Transparent, MyMaxColors.accent.copy(alpha = 0.20f)))
    }
}
