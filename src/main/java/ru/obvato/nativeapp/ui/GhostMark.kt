/*
 * Draws a small icon on a canvas: a closed outline with a domed top, straight sides and a
 * three-point jagged bottom, filled with a vertical gradient and traced with a translucent stroke,
 * then two dot eyes and a short rounded highlight on top. Every coordinate and width is a fraction
 * of the canvas, so the mark scales with size.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun GhostMark(modifier: Modifier = Modifier, size: Dp = 16.dp) {
    Canvas(modifier = modifier.size(size)) {
        // this.size is the drawing area in pixels; plain size here would be the Dp parameter,
        // which shadows it.
        val w = this.size.width
        val h = this.size.height
        val ghost = Path().apply {
            moveTo(w * 0.18f, h * 0.83f)
            lineTo(w * 0.18f, h * 0.43f)
            cubicTo(w * 0.18f, h * 0.17f, w * 0.34f, h * 0.06f, w * 0.5f, h * 0.06f)
            cubicTo(w * 0.69f, h * 0.06f, w * 0.82f, h * 0.21f, w * 0.82f, h * 0.43f)
            lineTo(w * 0.82f, h * 0.83f)
            lineTo(w * 0.66f, h * 0.74f)
            lineTo(w * 0.50f, h * 0.84f)
            lineTo(w * 0.34f, h * 0.74f)
            close()
        }
        drawPath(
            path = ghost,
            brush = Brush.verticalGradient(listOf(Color(0xFFD9F6FF), Color(0xFF76BDEB))),
        )
        // Drawn after the fill so the outline sits on top; at 16.dp and density 2, w is 32px and
        // the stroke is about 1.76px.
        drawPath(
            path = ghost,
            color = Color(0xFFECFAFF).copy(alpha = 0.82f),
            style = Stroke(width = w * 0.055f),
        )
        // The eyes mirror each other about x = 0.5 and use the outline's width as their radius.
        drawCircle(Color(0xFF315778), radius = w * 0.055f, center = Offset(w * 0.39f, h * 0.44f))
        drawCircle(Color(0xFF315778), radius = w * 0.055f, center = Offset(w * 0.61f, h * 0.44f))
        drawLine(
            color = Color.White.copy(alpha = 0.72f),
            start = Offset(w * 0.27f, h * 0.23f),
            end = Offset(w * 0.37f, h * 0.16f),
            strokeWidth = w * 0.045f,
            cap = StrokeCap.Round,
        )
    }
}
