/*
 * Draws deleted messages and the settings panel that configures them. deletedMessageBorder and
 * DeletedMessageMark turn a DeletedMessageAppearance into a bubble outline and a marker row.
 * DeletedMessageControls shows a preview bubble built from the same pieces, followed by controls
 * for that appearance. The panel keeps no state of its own: each control hands onChange a modified
 * copy of the current style, and the screen changes only when the caller passes back updated
 * settings.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.obvato.nativeapp.protocol.DeletedMessageAppearance
import ru.obvato.nativeapp.protocol.MyMaxSettings

/**
 * Returns null unless showOutline is exactly true, so a null style also gets no border; otherwise
 * it gives a 1dp danger-coloured stroke at 62% alpha.
 */
@Composable fun deletedMessageBorder(style: DeletedMessageAppearance?): BorderStroke? =
    if (style?.showOutline == true) BorderStroke(1.dp, MyMaxColors.danger.copy(alpha = .62f)) else null

@Composable fun DeletedMessageMark(showLabel: Boolean) {
    val label = uiText("Удалено")
    Row(Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon carries the description only when the text label is hidden
        Icon(Icons.Filled.DeleteOutline, if (showLabel) null else label, Modifier.size(15.dp), tint = MyMaxColors.danger)
        if (showLabel) Text(label, color = MyMaxColors.danger, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The style is read from settings on every recomposition, so the preview, the percentage text and
 * the controls always reflect the same values.
 */
@Composable fun DeletedMessageControls(settings: MyMaxSettings, onChange: (DeletedMessageAppearance) -> Unit) {
    val style = settings.interfaceAppearance.deletedMessages
    val opacityDescription = uiText("Непрозрачность фона")
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MyMaxColors.surface) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(uiText("Удалённые сообщения"), color = MyMaxColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Box(Modifier.fillMaxWidth().background(MyMaxColors.background, RoundedCornerShape(14.dp)).padding(12.dp), contentAlignment = Alignment.TopStart) {
                // The preview bubble receives the current style and the deletion mark as its
                // content, so every edit shows up here straight away.
                StyledBubble(settings.interfaceAppearance.messageLook, false, messageBubbleShape(settings.bubbleStyle, false, settings.bubbleRadiusDp), Modifier, style) {
                    DeletedMessageMark(style.showLabel)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(opacityDescription, color = MyMaxColors.textPrimary)
                Text("${style.opacityPercent}%", color = MyMaxColors.accentBright)
            }
            // The range 30–100 with (100 - 30) / 5 - 1 = 13 inner steps gives 15 stops: 30, 35, …,
            // 100. roundToInt turns the snapped float back into a whole percent before the copy is
            // sent.
            Slider(style.opacityPercent.toFloat(), { onChange(style.copy(opacityPercent = it.roundToInt())) },
                Modifier.semantics { contentDescription = opacityDescription }, valueRange = 30f..100f, steps = (100 - 30) / 5 - 1)
            SettingsSwitchRow(uiText("Рамка удалённого сообщения"), uiText("Выделять сообщение цветным контуром"), style.showOutline,
                { onChange(style.copy(showOutline = it)) })
            SettingsSwitchRow(uiText("Подпись «Удалено»"), uiText("Показывать текст рядом со значком корзины"), style.showLabel,
                { onChange(style.copy(showLabel = it)) })
            // The reset button appears only when the style differs by value from a
            // default-constructed DeletedMessageAppearance. Pressing it sends that default through
            // the same onChange path.
            if (style != DeletedMessageAppearance()) TextButton({ onChange(DeletedMessageAppearance()) }) { Text(uiText("Сбросить")) }
        }
    }
}
