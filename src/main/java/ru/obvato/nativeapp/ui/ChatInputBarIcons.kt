/*
 * Icons and the placeholder of ChatInputBar: closing the reply or edit banner, cancelling and
 * stopping a voice recording, the attach button, the text field hint and the combined send or mic
 * button.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.obvato.nativeapp.protocol.MaxMessage

@Composable
internal fun CloseIcon() {
    Icon(Icons.Filled.Close, contentDescription = uiText("Закрыть"), modifier = Modifier.size(18.dp), tint = MyMaxColors.textSecondary)
}

@Composable
internal fun CancelIcon() {
    Icon(Icons.Filled.Close, contentDescription = uiText("Отмена"), tint = MyMaxColors.textSecondary)
}

/**
 * Drawn on the red recording circle, so it is white.
 */
@Composable
internal fun StopRecordingIcon() {
    Icon(Icons.Filled.Stop, contentDescription = uiText("Остановить запись"), tint = Color.White)
}

/**
 * A running upload replaces the paper clip with a small spinner.
 */
@Composable
internal fun AttachIcon(isUploading: Boolean) {
    if (isUploading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MyMaxColors.accentBright, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.AttachFile, contentDescription = uiText("Прикрепить"), tint = MyMaxColors.textSecondary)
    }
}

@Composable
internal fun InputPlaceholder(editTarget: MutableState<MaxMessage?>) {
    Text(
        uiText(if (editTarget.value != null) "Изменить сообщение..." else "Сообщение..."),
        color = MyMaxColors.textSecondary,
    )
}

/**
 * The mic shows while the draft is empty, the send arrow otherwise; with something to send the
 * button sits on the bright accent, so the arrow takes its contrast colour.
 */
@Composable
internal fun SendOrMicIcon(showMic: Boolean, canSend: Boolean) {
    Icon(
        if (showMic) Icons.Filled.Mic else Icons.AutoMirrored.Filled.Send,
        contentDescription = uiText(if (showMic) "Отправить голосовое" else "Отправить"),
        tint = when {
            canSend -> onAccent(MyMaxColors.accentBright)
            showMic -> MyMaxColors.textPrimary
            else -> MyMaxColors.textSecondary
        },
    )
}
