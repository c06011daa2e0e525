/*
 * Renders chat bubbles in a user-chosen look and provides the settings panel that edits that look.
 * StyledBubble turns a MessageLook into a background color, an optional gradient, an opacity and a
 * border. MessageLookControls never stores the look itself: every control builds a copied
 * MessageLook and passes it to onChange, so the caller must pass the new value back in before the
 * panel shows the change. Swatch taps and the HEX field both go through select, which writes only
 * the hex for the direction currently toggled.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.DeletedMessageAppearance
import ru.obvato.nativeapp.protocol.MessageFont
import ru.obvato.nativeapp.protocol.MessageLook

/**
 * Preset swatch colors. A stored hex marks a swatch as selected only on exact string equality, so
 * it must be uppercase with a leading '#'. The HEX field always produces that form.
 */
private val hues = listOf("#4C9AFF", "#9974FF", "#FF729C", "#FFAD52", "#38D7AB", "#8293AC")

/**
 * The when has no else branch, so these three cases cover every MessageFont entry. A new entry
 * will not compile until it is mapped here.
 */
val MessageLook.family: FontFamily
    get() = when (font) {
        MessageFont.SYSTEM -> FontFamily.Default
        MessageFont.SERIF -> FontFamily.Serif
        MessageFont.MONO -> FontFamily.Monospace
    }

/**
 * Drops the first character, which is taken to be the '#', and parses the rest as hex RGB. It then
 * ORs in a full alpha byte, so "#4C9AFF" becomes 0xFF4C9AFF. toLong throws if the remainder is not
 * valid hex.
 */
private fun hexColor(hex: String): Color =
    Color(hex.drop(1).toLong(16) or 0xff000000L)

/**
 * Draws the bubble as a Surface whose fill comes from the message direction, the look and the
 * optional deleted appearance. The caller's content is placed inside that Surface.
 */
@Composable
fun StyledBubble(
    look: MessageLook,
    outgoing: Boolean,
    shape: Shape,
    modifier: Modifier = Modifier,
    deleted: DeletedMessageAppearance? = null,
    content: @Composable () -> Unit,
) {
    val customHex = if (outgoing) look.outgoingHex else look.incomingHex
    // Custom hues are blended toward a fixed dark base so the text stays readable.
    val defaultBase = if (outgoing) MyMaxColors.outgoingBubble else MyMaxColors.incomingBubble
    // A custom hex is blended 39% of the way from the dark base toward the chosen color. A null
    // hex falls back to the theme's bubble color for that direction. The remember keys mean the
    // blend is recomputed only when the hex or the default changes.
    val base = remember(customHex, defaultBase) {
        customHex?.let { lerp(Color(0xFF0C1120), hexColor(it), 0.39f) } ?: defaultBase
    }
    // A null deleted appearance gives 100, which is fully opaque. An opacityPercent of 40 gives an
    // alpha of 0.4, applied to both gradient stops and to the flat color.
    val alpha = (deleted?.opacityPercent ?: 100) / 100f
    // The gradient applies only to outgoing bubbles. It runs from the base color to the base
    // darkened 52% toward near-black, and it is painted behind the Surface with the same shape.
    // That is why the Surface color is set to transparent in this case.
    val backgroundModifier = if (look.gradient && outgoing) {
        val brush = remember(base, alpha) {
            Brush.linearGradient(
                listOf(base.copy(alpha = alpha), lerp(base, Color(0xFF090E1B), 0.52f).copy(alpha = alpha)),
            )
        }
        modifier.background(brush, shape)
    } else modifier

    // A deleted appearance's border takes precedence over the outline setting. The outline itself
    // is 1dp of textPrimary at 22% alpha.
    val border = when {
        deleted != null -> deletedMessageBorder(deleted)
        look.outline -> BorderStroke(1.dp, MyMaxColors.textPrimary.copy(alpha = 0.22f))
        else -> null
    }

    Surface(
        modifier = backgroundModifier,
        shape = shape,
        color = if (outgoing && look.gradient) Color.Transparent else base.copy(alpha = alpha),
        border = border,
        content = content,
    )
}

@Composable
fun MessageLookControls(
    look: MessageLook,
    onChange: (MessageLook) -> Unit,
) {
    // This toggle only chooses which direction the swatches and the HEX field edit; it is not part
    // of MessageLook. rememberSaveable keeps it across configuration changes.
    var outgoing by rememberSaveable { mutableStateOf(true) }
    // current is null when no custom color is set, so no swatch shows as selected.
    val current = if (outgoing) look.outgoingHex else look.incomingHex
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MyMaxColors.surface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LayoutChoices(
                "Цвет сообщений",
                listOf(false to "Входящие", true to "Исходящие"),
                outgoing,
            ) { outgoing = it }
            // selectableGroup together with Role.RadioButton exposes the swatches to accessibility
            // as one radio group. Each swatch is announced by its hex string.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                for (hex in hues) {
                    val selected = current == hex
                    val color = hexColor(hex)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = { select(onChange, look, outgoing, hex) },
                            )
                            .semantics { contentDescription = hex }
                            .padding(vertical = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(color, CircleShape)
                                .border(
                                    width = 1.dp,
                                    color = MyMaxColors.textPrimary.copy(alpha = 0.25f),
                                    shape = CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only the matching swatch shows the checkmark, tinted by onAccent of
                            // that swatch's color.
                            if (selected) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(19.dp),
                                    tint = onAccent(color),
                                )
                            }
                        }
                    }
                }
            }
            // draft is keyed on outgoing and current. Switching direction, or any change to the
            // stored hex, resets the text to the stored value, with null shown as empty.
            var draft by remember(outgoing, current) { mutableStateOf(current.orEmpty()) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Input is uppercased, reduced to hex digits and capped at six characters, and the
                // '#' is added back. Typing "ab12zz9" gives "#AB129", which stays a local draft.
                // The look is committed only when exactly six digits are present, and clearing the
                // field commits null.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { value ->
                        val clean = value.uppercase()
                            .filter { it in "0123456789ABCDEF" }
                            .take(6)
                        draft = if (clean.isEmpty()) "" else "#$clean"
                        if (clean.length == 6) select(onChange, look, outgoing, draft)
                        if (clean.isEmpty()) select(onChange, look, outgoing, null)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Свой HEX") },
                    placeholder = { Text("#AABBCC") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                // Enabled while either a stored hex or unsaved draft text exists. Pressing it
                // clears both the draft and the stored hex for the current direction.
                TextButton(
                    onClick = {
                        draft = ""
                        select(onChange, look, outgoing, null)
                    },
                    enabled = current != null || draft.isNotEmpty(),
                ) { Text("Сброс") }
            }
            Text(
                uiText("Оттенок затемняется для читаемости текста."),
                color = MyMaxColors.textSecondary,
                fontSize = 12.sp,
            )
            LayoutChoices(
                "Шрифт сообщений",
                MessageFont.entries.map { it to it.label },
                look.font,
            ) { onChange(look.copy(font = it)) }
            SettingsSwitchRow(
                uiText("Градиент"),
                uiText("Переход цвета в исходящих сообщениях"),
                look.gradient,
            ) { onChange(look.copy(gradient = it)) }
            SettingsSwitchRow(
                uiText("Тонкая рамка"),
                uiText("Выделять края пузырьков"),
                look.outline,
            ) { onChange(look.copy(outline = it)) }
            // The full reset button appears only when the look differs from MessageLook() under
            // MessageLook's equals.
            if (look != MessageLook()) {
                TextButton(
                    onClick = { onChange(MessageLook()) },
                ) { Text("Сбросить оформление") }
            }
        }
    }
}

/**
 * Copies the look and changes only the hex field for the given direction. A null hex clears the
 * custom color, so StyledBubble falls back to the default bubble color.
 */
private fun select(
    onChange: (MessageLook) -> Unit,
    look: MessageLook,
    outgoing: Boolean,
    hex: String?,
) {
    onChange(
        if (outgoing) look.copy(outgoingHex = hex)
        else look.copy(incomingHex = hex),
    )
}
