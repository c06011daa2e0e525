/*
 * Animates a page's entry after its index changes, driving a graphicsLayer from an Animatable that
 * runs from 0 to 1 over the configured page duration. The sign of the index change sets the
 * direction; reduced motion and the first composition add no effect.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ru.obvato.nativeapp.protocol.MyMaxSettings
import ru.obvato.nativeapp.protocol.PageEffect

@Composable
fun Modifier.pageMotion(index: Int, settings: MyMaxSettings): Modifier {
    val previous = remember { PreviousPage(index) }
    // Recomputed only on a new index, and before the SideEffect stores it, so going from page 2 to
    // 3 gives 1 and the first composition gives 0.
    val direction = remember(index) { index.compareTo(previous.index) }
    SideEffect { previous.index = index }
    if (settings.reduceMotion || direction == 0) return this

    val effect = settings.interfaceAppearance.pageEffect
    val duration = settings.interfaceAppearance.pageSpeed.durationMs
    val progress = remember(index) { Animatable(0f) }
    LaunchedEffect(progress) {
        progress.animateTo(1f, tween(duration, easing = LinearOutSlowInEasing))
    }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    return graphicsLayer {
        val complement = 1f - progress.value
        val layoutDirection = if (rtl) -direction else direction
        when (effect) {
            // Mirrored for RTL; when moving forward the page starts 24dp toward the end side and
            // slides back to zero.
            PageEffect.SLIDE -> translationX = complement * layoutDirection * 24.dp.toPx()
            PageEffect.ZOOM -> {
                val scale = 1f - complement * direction * 0.05f
                scaleX = scale
                scaleY = scale
            }
            PageEffect.FADE -> Unit
        }
        // Starts at 0.35 for FADE and 0.68 otherwise.
        alpha = 1f - complement * if (effect == PageEffect.FADE) 0.65f else 0.32f
    }
}
