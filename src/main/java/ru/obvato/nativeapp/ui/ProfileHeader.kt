/*
 * Builds the profile header: a cover banner with an optional image or video, a round avatar that
 * overlaps the banner's lower edge inside an optional static or animated frame, and a row holding
 * the styled nickname and badges. ProfileHeader reads all visual choices from ProfileAppearance
 * and its cover, hands animated frames to AnimatedFrame and the nickname to StyledProfileName,
 * which turns hex strings into colours through profileColor. The reduceMotion flag runs through
 * every animated part: animation specs drop to zero duration, the frame stops rotating and live
 * avatars fall back to a still poster. ProfileCopyButton stands apart and copies a value to the
 * clipboard with a short-lived confirmation label.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import ru.obvato.nativeapp.ChatWallpaperBackground
import ru.obvato.nativeapp.ProfileGif
import ru.obvato.nativeapp.ProfileVideoPoster
import ru.obvato.nativeapp.protocol.AvatarShape
import ru.obvato.nativeapp.protocol.BannerFade
import ru.obvato.nativeapp.protocol.MaxBadge
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.NicknameStyle
import ru.obvato.nativeapp.protocol.ProfileAppearance
import ru.obvato.nativeapp.protocol.ProfileFrame

// ═══════════════════════════════════════════════════════════════════════════════
//  ProfileHeader — шапка профиля: обложка, аватар с рамкой по ProfileFrame,
//  стилизованный ник и бейджи-знаки. При reduceMotion анимации обложки
//  мгновенные, а вращение рамки отключено.
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun ProfileHeader(
    user: MaxUser?,
    badges: List<MaxBadge>,
    appearance: ProfileAppearance,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    background: Color = MyMaxColors.background,
    compact: Boolean = false,
    titleOverride: String? = null,
) {
    val cover = appearance.cover
    // The title falls back from titleOverride to the user's display name to the fixed app name, so
    // a null user still gets a readable heading and a letter avatar.
    val name = titleOverride ?: user?.displayName ?: "MyMAX"
    // Compact mode scales the cover height by 0.76, so a 200-unit cover becomes about 152 dp; with
    // reduceMotion the tween lasts 0 ms and the new height applies in the next frame.
    val bannerHeight by animateDpAsState(
        targetValue = (cover.height.dp * if (compact) 0.76f else 1f).dp,
        animationSpec = tween(if (reduceMotion) 0 else 220),
        label = "profile-cover-height",
    )
    val avatarSize = if (compact) 58.dp else 90.dp
    // Where the fade gradient begins, as a fraction of banner height: DEEP starts dissolving at 18
    // %, every other mode at 52 %.
    val fadeStart by animateFloatAsState(
        targetValue = if (cover.fade == BannerFade.DEEP) 0.18f else 0.52f,
        animationSpec = tween(if (reduceMotion) 0 else 240, easing = FastOutSlowInEasing),
        label = "cover-fade-start",
    )
    // NONE animates opacity down to 0 rather than removing the overlay at once; the overlay is
    // dropped only after the value reaches exactly 0.
    val fadeOpacity by animateFloatAsState(
        targetValue = if (cover.fade == BannerFade.NONE) 0f else 1f,
        animationSpec = tween(if (reduceMotion) 0 else 240, easing = FastOutSlowInEasing),
        label = "cover-fade-opacity",
    )

    // The outer box is taller than the banner by a third of the avatar size, for example 90 / 3 =
    // 30 dp, and the bottom-aligned avatar hangs into that strip so that it straddles the banner's
    // edge.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Обложка + аватар, перекрывающий нижний край. ─
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(bannerHeight + (avatarSize / 3)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bannerHeight)
                    .clip(if (compact) RoundedCornerShape(18.dp) else RectangleShape)
                    .background(Brush.linearGradient(listOf(MyMaxColors.accent.copy(alpha = 0.82f), MyMaxColors.surfaceAlt, background))),
            ) {
                // Изображение или видео из профиля (bannerPath).
                appearance.bannerPath?.let { path ->
                    key(path, appearance.bannerIsVideo) {
                        // Keyed on reduceMotion and wrapped in key(path, bannerIsVideo), so each
                        // new banner source gets a fresh Animatable and fades in again from
                        // transparent; with reduced motion it starts fully opaque.
                        val coverAnimation = remember(reduceMotion) { Animatable(if (reduceMotion) 1f else 0f) }
                        LaunchedEffect(reduceMotion) {
                            // Runs once per key change; a 0 ms tween just pins the value at 1.
                            coverAnimation.animateTo(1f, tween(if (reduceMotion) 0 else 260))
                        }
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .graphicsLayer { alpha = coverAnimation.value },
                        ) {
                            if (appearance.bannerIsVideo) {
                                // The poster is shown when the video is not meant to play or the
                                // path is not an https URL; with a local path and playback on, the
                                // poster stays beneath the video layer drawn after it.
                                if (!cover.playVideo || !path.startsWith("https://")) {
                                    ProfileVideoPoster(path = path, modifier = Modifier.matchParentSize())
                                }
                                if (cover.playVideo) {
                                    ChatWallpaperBackground(path, isVideo = true, modifier = Modifier.matchParentSize())
                                }
                            } else {
                                ChatWallpaperBackground(path, isVideo = false, modifier = Modifier.matchParentSize())
                            }
                        }
                    }
                }
                // Плавный градиент-переход обложки в фон экрана. Никаких
                // декоративных разводов/текстуры: вертикальный градиент
                // просто растворяет нижнюю часть обложки в основной фон.
                if (fadeOpacity > 0f) {
                    // The three stops keep the top of the banner untouched, reach 58 % of the fade
                    // opacity halfway between fadeStart and the bottom, and end fully blended. For
                    // fadeStart 0.52 the middle stop is at 0.76.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    fadeStart to Color.Transparent,
                                    (fadeStart + 1f) / 2f to background.copy(alpha = fadeOpacity * 0.58f),
                                    1f to background.copy(alpha = fadeOpacity),
                                ),
                            ),
                    )
                }
            }

            val frame = cover.frame
            // Static frames are built from padding layers: the outer 4 dp lets the circular
            // background of the enclosing box show as a gap, the coloured disc is painted inside
            // it, and the inner padding (2 dp for ACCENT, 3 dp for GRADIENT) leaves that much
            // colour visible around the avatar.
            val frameModifier = when (frame) {
                ProfileFrame.NONE -> Modifier
                ProfileFrame.ACCENT -> Modifier
                    .padding(4.dp)
                    .background(MyMaxColors.accentBright, CircleShape)
                    .padding(2.dp)
                ProfileFrame.GRADIENT -> Modifier
                    .padding(4.dp)
                    .background(
                        Brush.linearGradient(listOf(MyMaxColors.accentBright, Color(0xFF8F7FFF), Color(0xFFED9BCF))),
                        CircleShape,
                    )
                    .padding(3.dp)
                // Animated frames only reserve 9 dp of space here; AnimatedFrame draws the ring
                // itself inside that margin.
                ProfileFrame.NEON, ProfileFrame.ICE, ProfileFrame.FIRE -> Modifier.padding(9.dp)
            }
            // This circle of screen background sits behind the avatar and frame, so the part of
            // the avatar hanging below the banner is cut out cleanly against the page.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .background(background, CircleShape),
            ) {
                // The animated ring is drawn before the avatar box, so the avatar paints over any
                // part of the ring's glow that reaches inward.
                if (cover.frame == ProfileFrame.NEON || cover.frame == ProfileFrame.ICE || cover.frame == ProfileFrame.FIRE) {
                    AnimatedFrame(cover.frame, reduceMotion, Modifier.matchParentSize())
                }
                Box(modifier = frameModifier) {
                    Box(
                        modifier = Modifier
                            .size(avatarSize)
                            .clip(CircleShape),
                    ) {
                        // A missing user id is passed as 0, so the base avatar always renders and
                        // any live avatar is layered on top of it.
                        UserAvatar(name, user?.id ?: 0, user?.avatarUrl, avatarSize, AvatarShape.CIRCLE)
                        // Анимированная аватарка поверх фото.
                        appearance.liveAvatar?.let { live ->
                            key(live.path, reduceMotion) {
                                if (live.mime == "image/gif") {
                                    // GIFs keep a single view and only take an animate flag, which
                                    // is off under reduced motion.
                                    ProfileGif(live.path, !reduceMotion, Modifier.matchParentSize())
                                } else {
                                    // Other media follow the banner rule: a still poster under
                                    // reduced motion or for non-https paths, and a playing video
                                    // whenever motion is allowed.
                                    if (reduceMotion || !live.path.startsWith("https://")) {
                                        ProfileVideoPoster(live.path, modifier = Modifier.matchParentSize())
                                    }
                                    if (!reduceMotion) {
                                        ChatWallpaperBackground(live.path, isVideo = true, modifier = Modifier.matchParentSize())
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (compact) 8.dp else 18.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        ) {
            // A weight with fill = false lets a long name shrink and ellipsize, leaving room for
            // the badges, while a short name keeps only its natural width and stays centred.
            StyledProfileName(
                name = name,
                appearance = appearance,
                compact = compact,
                modifier = Modifier.weight(1f, fill = false),
            )
            BadgeMarks(badges = badges)
        }
    }
}

/**
 * Draws the NEON, ICE and FIRE rings: a soft wide glow plus a thin sweep-gradient ring, with
 * twelve spikes or flames for ICE and FIRE and two white dots for NEON, all spun as one layer
 * through rotationZ unless motion is reduced. The ring radius is half the box's smaller side minus
 * 5 dp, so with a 90 dp avatar and 9 dp padding (a 108 dp box) the ring sits at 49 dp, just
 * outside the 45 dp avatar edge. FIRE completes a turn every 6.5 s and the others every 12 s, both
 * at linear speed, so the loop has no visible pause at the seam. Paths and brushes are built once
 * in drawWithCache and rebuilt only when the size changes.
 */
@Composable
private fun AnimatedFrame(frame: ProfileFrame, reduced: Boolean, modifier: Modifier) {
    val rotation = if (reduced) {
        null
    } else {
        rememberInfiniteTransition(label = "frame").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(if (frame == ProfileFrame.FIRE) 6_500 else 12_000, easing = LinearEasing)),
            label = "frame-rotation",
        )
    }
    Box(modifier = modifier.graphicsLayer { rotationZ = rotation?.value ?: 0f }.drawWithCache {
        val colors = when (frame) {
            ProfileFrame.ICE -> listOf(Color(0xFF75D9FF), Color.White, Color(0xFF85A6FF), Color.White)
            ProfileFrame.FIRE -> listOf(Color(0xFFFF4E2D), Color(0xFFFFCE53), Color(0xFFFF386A), Color(0xFFFF8B33))
            else -> listOf(Color(0xFF6DFFFF), Color(0xFF8859FF), Color(0xFFFF62D5), Color(0xFF8660FF))
        }
        // The first colour is appended again so that the sweep ends on the colour it started with
        // and no hard edge shows at 360°.
        val brush = Brush.sweepGradient(colors + colors.first())
        val radius = size.minDimension / 2f - 5.dp.toPx()
        val glow = Stroke(8.dp.toPx())
        val ring = Stroke(3.dp.toPx())
        // Форма шипа/языка пламени — создаётся один раз и переиспользуется для всех
        // 12 элементов ниже (через rotate с центра), а не пересоздаётся каждый кадр.
        val shape = Path().apply {
            val centerX = size.width / 2f
            // The shape is laid out at the top of the ring, one radius above the centre, and each
            // copy is later rotated about the centre into place.
            val centerY = size.height / 2f - radius
            val flick = 1.dp.toPx()
            moveTo(centerX - flick * 2, centerY)
            if (frame == ProfileFrame.FIRE) {
                // The flame is a curve that bends to one side and tapers back to the ring, sized
                // in multiples of 1 dp, so it reaches about 4 dp outward.
                cubicTo(centerX, centerY - flick, centerX - flick, centerY - 4 * flick, centerX + 5 * flick, centerY - 4 * flick)
                quadraticTo(centerX + flick, centerY - 3 * flick, centerX + 2 * flick, centerY)
            } else {
                // The ICE spike is a diamond that reaches 5 dp outward and 2 dp inward across the
                // ring line.
                lineTo(centerX, centerY - 5 * flick)
                lineTo(centerX + 2 * flick, centerY)
                lineTo(centerX, centerY + 2 * flick)
            }
            close()
        }
        onDrawBehind {
            drawCircle(brush, radius, style = glow, alpha = 0.26f)
            drawCircle(brush, radius, style = ring)
            if (frame != ProfileFrame.NEON) {
                // Twelve copies spaced 30° apart cycle through the four colours, so every fourth
                // element has the same colour.
                repeat(12) { index ->
                    val angle = index * 30f
                    withTransform({
                        rotate(angle, center)
                    }) {
                        drawPath(shape, colors[index % colors.size])
                    }
                }
            } else {
                // These two dots sit on the ring at the top and bottom and turn with the layer,
                // which makes the rotation visible on the otherwise smooth NEON ring.
                drawCircle(Color.White, 1.5.dp.toPx(), Offset(center.x, center.y - radius))
                drawCircle(Color.White, 1.5.dp.toPx(), Offset(center.x, center.y + radius))
            }
        }
    })
}

/**
 * A text button that puts copyValue on the clipboard and shows a "Скопировано" label for 1.8 s
 * before going back to the given text.
 */
@Composable
fun ProfileCopyButton(
    text: String,
    copyValue: String,
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboardManager.current
    // Keyed on copyValue, so a new value resets the label at once instead of carrying over a
    // confirmation from the old value.
    var copied by remember(copyValue) { mutableStateOf(false) }
    // The effect restarts whenever copied changes; a second tap while it is already true leaves
    // the key the same, so the running countdown is not extended.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1_800)
            copied = false
        }
    }
    TextButton(
        onClick = {
            clipboard.setText(AnnotatedString(copyValue))
            copied = true
        },
        modifier = modifier,
    ) {
        Icon(Icons.Default.ContentCopy, uiText("Копировать"), Modifier.size(15.dp), tint = MyMaxColors.accentBright)
        Spacer(Modifier.width(6.dp))
        Text(
            text = if (copied) uiText("Скопировано") else text,
            style = MaterialTheme.typography.labelLarge,
            color = MyMaxColors.accentBright,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Accepts only six hex digits, with or without a leading "#", and returns an opaque colour or
 * null. "#1A2B3C" gives 0xFF1A2B3C, while "#FFF" and the eight-digit "FF1A2B3C" fail the length
 * check. A signed string such as "-12345" parses as a negative number and is then rejected by the
 * range check.
 */
fun profileColor(hex: String): Color? = hex
    .removePrefix("#")
    .takeIf { it.length == 6 }
    ?.toLongOrNull(16)
    ?.takeIf { it in 0..0xFFFFFF }
    ?.let { Color(0xFF000000 or it) }

@Composable
private fun StyledProfileName(
    name: String,
    appearance: ProfileAppearance,
    compact: Boolean,
    modifier: Modifier,
) {
    // Unparseable or empty hex values fall back to the accent colour for the first stop and a
    // fixed light colour for the second, so a gradient always has two stops.
    val first = profileColor(appearance.nicknameColorHex) ?: MyMaxColors.accentBright
    val second = profileColor(appearance.nicknameSecondHex) ?: Color(0xFF67DCF5)
    // Every style shares the bold weight and the 19/25 sp size; THEME ignores the custom colours,
    // SOLID uses only the first one, GRADIENT blends both, and RAINBOW uses a fixed five-colour
    // brush.
    val textStyle = when (appearance.nicknameStyle) {
        NicknameStyle.THEME -> TextStyle(color = MyMaxColors.textPrimary, fontSize = (if (compact) 19 else 25).sp, fontWeight = FontWeight.Bold)
        NicknameStyle.SOLID -> TextStyle(color = first, fontSize = (if (compact) 19 else 25).sp, fontWeight = FontWeight.Bold)
        NicknameStyle.GRADIENT -> TextStyle(
            brush = Brush.horizontalGradient(listOf(first, second)),
            fontSize = (if (compact) 19 else 25).sp,
            fontWeight = FontWeight.Bold,
        )
        NicknameStyle.RAINBOW -> TextStyle(
            brush = Brush.horizontalGradient(
                listOf(
                    Color(0xFFFF798B),
                    Color(0xFFFFCC77),
                    Color(0xFF83E6B1),
                    Color(0xFF70CAFF),
                    Color(0xFFC796FF),
                ),
            ),
            fontSize = (if (compact) 19 else 25).sp,
            fontWeight = FontWeight.Bold,
        )
    }
    BasicText(name, modifier, textStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
