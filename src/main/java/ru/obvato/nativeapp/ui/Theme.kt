/*
 * Builds the app's color palette from a theme preset and an optional accent override, then
 * animates it inside MyMaxTheme. MyMaxTheme publishes the palette twice: it writes it to
 * MyMaxColors.current and feeds a Material dark color scheme. It also supplies the language, glass
 * style and avatar shape through composition locals. Avatars, bubble shapes and the section header
 * brush read those values, so they should sit inside MyMaxTheme; otherwise the avatar shape falls
 * back to CIRCLE.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.obvato.nativeapp.protocol.AccentPreset
import ru.obvato.nativeapp.protocol.AvatarShape
import ru.obvato.nativeapp.protocol.GlassStyle
import ru.obvato.nativeapp.protocol.MessageBubbleStyle
import ru.obvato.nativeapp.protocol.MyMaxLanguage
import ru.obvato.nativeapp.protocol.ThemePreset

/**
 * This is a static local, so changing the shape recomposes the whole provided subtree. Outside
 * MyMaxTheme it stays CIRCLE.
 */
private val LocalAvatarShape = staticCompositionLocalOf { AvatarShape.CIRCLE }

/**
 * These are eight monogram background hues, picked by user id in MonogramAvatar.
 */
private val AvatarPalette = listOf(Color(0xFF5C6BC0), Color(0xFF26A69A), Color(0xFF42A5F5), Color(0xFFEC407A), Color(0xFFAB47BC), Color(0xFF7E57C2), Color(0xFF29B6F6), Color(0xFFFF7043))

/**
 * The three stops are evenly spaced, so the 12% accent tint at the left edge fades to plain
 * surface by the midpoint and stays plain after it.
 */
@Composable
fun sectionHeaderBackground(): Brush = Brush.horizontalGradient(listOf(lerp(MyMaxColors.surface, MyMaxColors.accent, 0.12f), MyMaxColors.surface, MyMaxColors.surface))

/**
 * The first four presets pass eight colors and leave the rest to the MyMaxPalette constructor
 * defaults. The last three pass two more colors.
 */
fun paletteForPreset(preset: ThemePreset, accentPreset: AccentPreset = AccentPreset.FOLLOW_THEME, customAccentHex: String = "#8B78FF"): MyMaxPalette = when (preset) {
    ThemePreset.DARK_BLUE -> MyMaxPalette(Color(0xFF0C1420), Color(0xFF141F2E), Color(0xFF1D2B3E), Color(0xFF29394C), Color(0xFF1A293B), Color(0xFF274F73), Color(0xFF5B9CD6), Color(0xFF9BD6FF))
    ThemePreset.AMOLED -> MyMaxPalette(Color(0xFF000000), Color(0xFF0D0D10), Color(0xFF181A20), Color(0xFF1F222A), Color(0xFF15181E), Color(0xFF214366), Color(0xFF4A8FD9), Color(0xFF70B8FF))
    ThemePreset.VIOLET -> MyMaxPalette(Color(0xFF120E1D), Color(0xFF1B152A), Color(0xFF261E3A), Color(0xFF2B2242), Color(0xFF211A33), Color(0xFF4A357A), Color(0xFF7E57C2), Color(0xFFB39DDB))
    ThemePreset.EMERALD -> MyMaxPalette(Color(0xFF0B1715), Color(0xFF122320), Color(0xFF1A312D), Color(0xFF1E3833), Color(0xFF162B27), Color(0xFF1F5B4F), Color(0xFF2E8B78), Color(0xFF64D8CB))
    ThemePreset.ICE -> MyMaxPalette(Color(0xFF101A27), Color(0xFF19283A), Color(0xFF233850), Color(0xFF2A4058), Color(0xFF1D3045), Color(0xFF365E82), Color(0xFF71A9D7), Color(0xFFB7DDFF), Color(0xFFF3F8FF), Color(0xFF9DB1C5))
    ThemePreset.GRAPHITE -> MyMaxPalette(Color(0xFF141516), Color(0xFF202223), Color(0xFF2C2F30), Color(0xFF3A3F40), Color(0xFF292C2D), Color(0xFF344B45), Color(0xFF82AF9F), Color(0xFFB4E6D3), Color(0xFFF4F6F5), Color(0xFFADBCB7))
    ThemePreset.SUNSET -> MyMaxPalette(Color(0xFF1F151D), Color(0xFF2C1D28), Color(0xFF3A2834), Color(0xFF573847), Color(0xFF382832), Color(0xFF683951), Color(0xFFCD7784), Color(0xFFFFBFAE), Color(0xFFFFF3F4), Color(0xFFD0ADB9))
}.let { base ->
    val accents: Triple<Color, Color, Color> = when (accentPreset) {
        // The return is inside the inline let, so it exits the whole function with the preset
        // palette unchanged.
        AccentPreset.FOLLOW_THEME -> return base
        AccentPreset.CUSTOM -> {
            // Input must be exactly "#" plus six hex digits. For example, "#8B78FF" becomes opaque
            // 0xFF8B78FF. "8B78FF" parses but fails the regex, and "#XYZ" fails to parse. Both
            // fall back to the preset's accentBright.
            val parsed = customAccentHex.removePrefix("#").toLongOrNull(16)?.let { if (customAccentHex.matches(Regex("#[0-9A-Fa-f]{6}"))) Color(0xFF000000L or it) else null } ?: base.accentBright
            // Bright tone is blended toward white, bubble tone is darkened.
            val bright = Color(parsed.red + (1f - parsed.red) * 0.18f, parsed.green + (1f - parsed.green) * 0.18f, parsed.blue + (1f - parsed.blue) * 0.18f)
            // For example, with "#8B78FF" the red channel is 139/255 ≈ 0.545. That gives bright
            // red ≈ 0.545 + 0.455 × 0.18 ≈ 0.627 and bubble red ≈ 0.283.
            val bubble = Color(parsed.red * 0.52f, parsed.green * 0.52f, parsed.blue * 0.52f)
            Triple(parsed, bright, bubble)
        }
        AccentPreset.OCEAN -> Triple(Color(0xFF2878D5), Color(0xFF75B9FF), Color(0xFF244F80))
        AccentPreset.MINT -> Triple(Color(0xFF218C74), Color(0xFF71DCC0), Color(0xFF205B4D))
        AccentPreset.AMETHYST -> Triple(Color(0xFF8058DB), Color(0xFFBBA3FF), Color(0xFF4F3A80))
        AccentPreset.ROSE -> Triple(Color(0xFFC64F7D), Color(0xFFFF91B6), Color(0xFF71344D))
        AccentPreset.AMBER -> Triple(Color(0xFFBB741F), Color(0xFFFFC46B), Color(0xFF68451F))
    }
    // Only the three accent-related colors are replaced. All other palette entries keep the
    // preset's values.
    base.copy(accent = accents.first, accentBright = accents.second, outgoingBubble = accents.third)
}
/**
 * Accents with luminance above 0.2 get dark text, and darker ones get white.
 */
fun onAccent(color: Color): Color = if (color.luminance() > 0.2f) Color(0xFF0B1624) else Color.White

/**
 * The Int overload takes a percent, so non-circle avatars get 28% corner rounding whatever their
 * size.
 */
fun avatarClip(shape: AvatarShape): Shape = if (shape == AvatarShape.CIRCLE) CircleShape else RoundedCornerShape(28)

/**
 * Corner order is topStart, topEnd, bottomEnd, bottomStart. The small corner sits bottom-end for
 * outgoing bubbles and bottom-start for incoming ones.
 */
fun messageBubbleShape(style: MessageBubbleStyle, outgoing: Boolean, customRadiusDp: Float = 18f): RoundedCornerShape = when (style) {
    MessageBubbleStyle.IOS -> RoundedCornerShape(18.dp, 18.dp, if (outgoing) 5.dp else 18.dp, if (outgoing) 18.dp else 5.dp)
    MessageBubbleStyle.SOFT -> RoundedCornerShape(20.dp)
    MessageBubbleStyle.CLASSIC -> RoundedCornerShape(13.dp, 13.dp, if (outgoing) 3.dp else 13.dp, if (outgoing) 13.dp else 3.dp)
    // The radius is clamped to 8–28dp and the tail corner is 32% of it. For example, 40 becomes
    // 28dp with an 8.96dp tail, and 5 becomes 8dp with a 2.56dp tail.
    MessageBubbleStyle.CUSTOM -> RoundedCornerShape(customRadiusDp.coerceIn(8f, 28f).dp, customRadiusDp.coerceIn(8f, 28f).dp, if (outgoing) (customRadiusDp.coerceIn(8f, 28f) * 0.32f).dp else customRadiusDp.coerceIn(8f, 28f).dp, if (outgoing) customRadiusDp.coerceIn(8f, 28f).dp else (customRadiusDp.coerceIn(8f, 28f) * 0.32f).dp)
}

@Composable
fun MyMaxTheme(
    preset: ThemePreset = ThemePreset.DARK_BLUE,
    accentPreset: AccentPreset = AccentPreset.FOLLOW_THEME,
    customAccentHex: String = "#8B78FF",
    language: MyMaxLanguage = MyMaxLanguage.RUSSIAN,
    reduceMotion: Boolean = false,
    glass: GlassStyle = GlassStyle.SOFT,
    avatarShape: AvatarShape = AvatarShape.CIRCLE,
    content: @Composable () -> Unit,
) {
    // The target is recomputed on each recomposition, and the animations below glide from the
    // previous colors toward it.
    val target = paletteForPreset(preset, accentPreset, customAccentHex)
    // A zero duration makes every color jump straight to its target.
    val timing = tween<Color>(durationMillis = if (reduceMotion) 0 else 220)
    // Only these eight colors animate; text and danger colors switch at once. The calls must run
    // unconditionally and in a fixed order so Compose keeps each animation's state in its slot.
    val palette = target.copy(
        background = animateColorAsState(target.background, timing).value,
        surface = animateColorAsState(target.surface, timing).value,
        surfaceAlt = animateColorAsState(target.surfaceAlt, timing).value,
        divider = animateColorAsState(target.divider, timing).value,
        incomingBubble = animateColorAsState(target.incomingBubble, timing).value,
        outgoingBubble = animateColorAsState(target.outgoingBubble, timing).value,
        accent = animateColorAsState(target.accent, timing).value,
        accentBright = animateColorAsState(target.accentBright, timing).value,
    )
    // Assigning only on change avoids rewriting an equal palette on every frame.
    if (MyMaxColors.current != palette) MyMaxColors.current = palette
    val scheme = darkColorScheme(primary = palette.accent, onPrimary = palette.textPrimary, background = palette.background, onBackground = palette.textPrimary, surface = palette.surface, onSurface = palette.textPrimary, surfaceVariant = palette.surfaceAlt, onSurfaceVariant = palette.textSecondary, error = palette.danger, onError = Color.White)
    // The palette and the Material scheme are applied together, so both see the same animated
    // colors.
    CompositionLocalProvider(LocalMyMaxLanguage provides language, LocalAvatarShape provides avatarShape, LocalGlass provides glass) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

@Composable
fun UserAvatar(title: String, id: Long, avatarUrl: String?, size: Dp = 48.dp, shape: AvatarShape = LocalAvatarShape.current) {
    // Both layers are clipped to the avatar shape.
    Box(modifier = Modifier.size(size).clip(avatarClip(shape)), contentAlignment = Alignment.Center) {
        // The monogram is drawn first, so it stays visible beneath the image wherever the image
        // draws nothing.
        MonogramAvatar(title = title, id = id, size = size, shape = shape)
        // A null or blank URL leaves only the monogram.
        if (!avatarUrl.isNullOrBlank()) AsyncImage(model = avatarUrl, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

@Composable
fun MonogramAvatar(title: String, id: Long, size: Dp = 48.dp, shape: AvatarShape = LocalAvatarShape.current) {
    val safeTitle = title.trim()
    // A blank title shows "M".
    val letter = safeTitle.firstOrNull()?.uppercaseChar()?.toString() ?: "M"
    // Kotlin's % keeps the sign of id, so the offset and mod map any id into 0–7. For example, -3
    // % 8 = -3, +8 = 5, mod 8 = 5. And 13 gives 5 + 8 = 13, mod 8 = 5.
    val hue = AvatarPalette[((id % AvatarPalette.size) + AvatarPalette.size).mod(AvatarPalette.size).toInt()]
    Box(
        modifier = Modifier.size(size).clip(avatarClip(shape)).background(Brush.linearGradient(listOf(lerp(hue, Color(0xFF101A30), 0.27f), lerp(hue, Color(0xFF101A30), 0.55f)))),
        contentAlignment = Alignment.Center,
    ) {
        // Text scales with the avatar: 48dp gives 20.16sp.
        Text(letter, color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold)
    }
}
