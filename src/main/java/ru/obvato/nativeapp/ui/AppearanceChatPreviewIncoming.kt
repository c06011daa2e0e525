/*
 * Draws one sample chat message the way the current settings would show it, for previewing
 * appearance choices: chat density sets the padding, font scale and message look style the text,
 * and a timestamp appears only when enabled.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.obvato.nativeapp.protocol.ChatDensity
import ru.obvato.nativeapp.protocol.MyMaxSettings

@Composable
internal fun AppearanceChatPreviewIncoming(settings: MyMaxSettings) {
    val horizontalPadding = 10.dp
    // Only COMPACT density gives 5.dp above and below; every other density gives 7.dp.
    val verticalPadding = if (settings.chatDensity == ChatDensity.COMPACT) 5.dp else 7.dp
    Column(modifier = Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Size and line height are scaled together, keeping their 13:17 ratio; at scale 1.2 that
        // is 15.6sp text on 20.4sp lines.
        Text(uiText("Привет! Как смотрится новая тема?"), color = MyMaxColors.textPrimary, fontSize = 13.sp * settings.messageFontScale, fontFamily = settings.interfaceAppearance.messageLook.family, lineHeight = 17.sp * settings.messageFontScale)
        // End alignment overrides the column's Start for this line only, and its 10sp size ignores
        // the font scale.
        if (settings.showMessageTimestamps) Text(uiText("12:04"), modifier = Modifier.align(Alignment.End).padding(top = 2.dp), color = MyMaxColors.textSecondary, fontSize = 10.sp)
    }
}
