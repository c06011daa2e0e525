/*
 * Draws a second sample message with its own text and time, styled by the same rules as the first
 * preview, as the answer to it.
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
internal fun AppearanceChatPreviewOutgoing(settings: MyMaxSettings) {
    val horizontalPadding = 10.dp
    // Vertical padding is 5.dp for COMPACT and 7.dp for any other density.
    val verticalPadding = if (settings.chatDensity == ChatDensity.COMPACT) 5.dp else 7.dp
    Column(modifier = Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only messageFontScale changes size and line height; at 0.9 the text is 11.7sp on 15.3sp
        // lines.
        Text(uiText("Отлично, всё чётко читается!"), color = MyMaxColors.textPrimary, fontSize = 13.sp * settings.messageFontScale, fontFamily = settings.interfaceAppearance.messageLook.family, lineHeight = 17.sp * settings.messageFontScale)
        // Skipped entirely when timestamps are off; when shown, it sits at the end edge at a fixed
        // 10sp.
        if (settings.showMessageTimestamps) Text(uiText("12:05"), modifier = Modifier.align(Alignment.End).padding(top = 2.dp), color = MyMaxColors.textSecondary, fontSize = 10.sp)
    }
}
