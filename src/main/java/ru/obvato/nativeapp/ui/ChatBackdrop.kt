/*
 * Paints a decorative chat background for the selected backdrop style. drawWithCache builds the
 * brush or path for that style once per size and reuses it on every redraw. The builders for the
 * other styles leave their values null, so onDrawBehind skips them.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import ru.obvato.nativeapp.protocol.ChatBackdrop

@Composable
fun ChatBackdropLayer(backdrop: ChatBackdrop, modifier: Modifier) {
    // For PLAIN no Box is emitted at all, so the passed modifier has no effect either.
    if (backdrop == ChatBackdrop.PLAIN) return
    val accent = MyMaxColors.accentBright
    val line = accent.copy(alpha = 0.11f)
    val second = MyMaxColors.accent
    Box(modifier.drawWithCache {
        // The glow is centred near the top-left. The radius is floored at 1f so a zero-sized
        // layout still gets a positive radius. For example, 400×800 gives centre (84, 64) and
        // radius max(400, 600, 1) = 600.
        val radial = if (backdrop == ChatBackdrop.GLOW) Brush.radialGradient(listOf(accent.copy(alpha = 0.16f), accent.copy(alpha = 0.035f), Color.Transparent), center = Offset(size.width * 0.21f, size.height * 0.08f), radius = maxOf(size.width, size.height * 0.75f, 1f)) else null
        // The height is floored at 1f so the end point never equals the start, even on an empty
        // layout.
        val linear = if (backdrop == ChatBackdrop.AURORA) Brush.linearGradient(listOf(accent.copy(alpha = 0.21f), Color.Transparent, second.copy(alpha = 0.20f)), start = Offset.Zero, end = Offset(size.width, size.height.coerceAtLeast(1f))) else null
        val grid = if (backdrop == ChatBackdrop.GRID) Path().apply {
            // Lines start half a step in and repeat every 26dp, so neither edge gets a line flush
            // against it.
            val step = 26.dp.toPx()
            var x = step / 2
            while (x < size.width) { moveTo(x, 0f); lineTo(x, size.height); x += step }
            var y = step / 2
            while (y < size.height) { moveTo(0f, y); lineTo(size.width, y); y += step }
        } else null
        val waves = if (backdrop == ChatBackdrop.WAVES) Path().apply {
            val spacing = 22.dp.toPx(); var y = spacing / 2
            // The loop runs one spacing past the bottom, so the last row of waves still reaches
            // into the bottom edge.
            while (y < size.height + spacing) {
                moveTo(0f, y)
                var x = 0f
                // Each cubic segment spans 4 × spacing and returns to the same y. For example,
                // 22dp at density 2 is 44px, so each wave is 176px wide.
                while (x < size.width) { cubicTo(x + spacing, y - spacing, x + 3 * spacing, y + spacing, x + 4 * spacing, y); x += 4 * spacing }
                y += spacing
            }
        } else null
        // This one-pixel-wide stroke is shared by the grid and wave outlines.
        val stroke = Stroke(width = 1.dp.toPx())
        val dots = if (backdrop == ChatBackdrop.DOTS) Path().apply {
            val spacing = 23.dp.toPx(); val radius = 0.8.dp.toPx(); var y = spacing / 2
            while (y < size.height) { var x = spacing / 2
                while (x < size.width) { addOval(Rect(x - radius, y - radius, x + radius, y + radius)); x += spacing }; y += spacing }
        } else null
        onDrawBehind {
            if (radial != null) drawRect(radial)
            if (linear != null) drawRect(linear)
            grid?.let { drawPath(it, line, style = stroke) }
            waves?.let { drawPath(it, line, style = stroke) }
            // Dots are drawn filled, without the stroke style, in a stronger alpha than the grid
            // and wave lines.
            dots?.let { drawPath(it, accent.copy(alpha = 0.22f)) }
        }
    })
}
