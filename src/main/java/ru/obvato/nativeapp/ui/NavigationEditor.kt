/*
 * Provides a glass-style background modifier and an editor for the navigation layout. The glass
 * strength comes from LocalGlass. NavigationEditor holds no state of its own. Each control builds
 * a new NavigationLayout from the current one, using copy, move or a default instance, and passes
 * it to onChange. The screen only shows an edit once the caller passes that result back in as
 * layout.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.GlassStyle
import ru.obvato.nativeapp.protocol.NavigationLayout

/**
 * Any glassPanel call outside a provider uses SOFT. Because this is a compositionLocalOf,
 * providing another style recomposes the callers that read it.
 */
val LocalGlass = compositionLocalOf { GlassStyle.SOFT }

/**
 * Paints a translucent accent gradient and light rims behind the content.
 * Leaves the modifier unchanged when the current glass intensity is zero.
 */
@Composable
fun Modifier.glassPanel(): Modifier {
    val strength = LocalGlass.current.intensity
    // At zero intensity nothing is drawn. Any other value scales every alpha linearly, so a
    // strength of 0.5 gives the first accent stop an alpha of 0.095 and the top rim peak an alpha
    // of 0.19.
    if (strength == 0f) return this
    val accent = MyMaxColors.accentBright
    // The brushes are built in the cache block, so they are reused from frame to frame while the
    // drawn size stays the same.
    return drawWithCache {
        val light = Brush.linearGradient(
            0f to accent.copy(alpha = strength * 0.19f),
            0.28f to Color.White.copy(alpha = strength * 0.085f),
            0.47f to Color.Transparent,
            1f to accent.copy(alpha = strength * 0.13f),
        )
        val rim = Brush.horizontalGradient(
            listOf(
                Color.Transparent,
                Color.White.copy(alpha = strength * 0.38f),
                Color.Transparent,
            ),
        )
        // Draws behind the content: the diagonal gradient over the whole area, then a 2dp rim
        // along the top edge and a thinner 1dp rim along the bottom edge.
        onDrawBehind {
            drawRect(light)
            drawLine(rim, Offset.Zero, Offset(size.width, 0f), 2.dp.toPx())
            drawLine(rim, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
        }
    }
}

/**
 * Every change is reported through onChange as a whole new layout. Rows follow the order in
 * layout.order, and the glass choice is passed to LayoutChoices.
 */
@Composable
fun NavigationEditor(
    layout: NavigationLayout,
    onChange: (NavigationLayout) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MyMaxColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            LayoutChoices(
                "Стеклянные панели",
                GlassStyle.entries.map { it to it.label },
                layout.glass,
                { onChange(layout.copy(glass = it)) },
            )
            Text(
                uiText("Порядок вкладок"),
                modifier = Modifier.padding(top = 8.dp),
                color = MyMaxColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // key(section) ties each row's composition to its section, not to its position, so
            // after a move the row's state travels with it.
            layout.order.forEachIndexed { index, section ->
                key(section) {
                    val label = uiText(section.label)
                    // Whether a section is in hidden sets both the dimmed label colour and the
                    // switch position.
                    val visible = section !in layout.hidden
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            label,
                            Modifier.weight(1f),
                            color = if (visible) MyMaxColors.textPrimary else MyMaxColors.textSecondary,
                        )
                        // Only optional sections get a switch, so a non-optional section cannot be
                        // hidden or shown from here. If it is already in hidden, it still shows
                        // with a dimmed label.
                        if (section.optional) {
                            Switch(
                                visible,
                                { shown ->
                                    onChange(
                                        layout.copy(
                                            hidden = if (shown) {
                                                // Builds a new hidden collection instead of changing
                                                // the current one, so layout stays as it was until
                                                // the caller replaces it.
                                                layout.hidden - section
                                            } else {
                                                layout.hidden + section
                                            },
                                        ),
                                    )
                                },
                                Modifier.semantics { contentDescription = label },
                            )
                        }
                        // The up button is disabled at index 0 and the down button at lastIndex,
                        // so move is only called with a neighbour in that direction. With three
                        // sections, the middle one at index 1 has both buttons enabled.
                        IconButton(
                            onClick = { onChange(layout.move(section, -1)) },
                            enabled = index > 0,
                        ) {
                            Icon(
                                Icons.Filled.KeyboardArrowUp,
                                contentDescription = "${uiText("Поднять")} · $label",
                            )
                        }
                        IconButton(
                            onClick = { onChange(layout.move(section, 1)) },
                            enabled = index < layout.order.lastIndex,
                        ) {
                            Icon(
                                Icons.Filled.KeyboardArrowDown,
                                contentDescription = "${uiText("Опустить")} · $label",
                            )
                        }
                    }
                }
            }
            // Reset shows only when layout is not equal to a default-constructed NavigationLayout.
            // Pressing it reports that default, which hides the button on the next composition.
            if (layout != NavigationLayout()) {
                TextButton(onClick = { onChange(NavigationLayout()) }) {
                    Text(uiText("Сбросить"))
                }
            }
        }
    }
}
