/*
 * Renders a chat's bottom composer. When the chat cannot be written to, it shows only a notice.
 * Otherwise it shows an optional reply or edit banner, then either the voice-recording row or the
 * normal row with the attach menu, text field and a combined send or mic button. All mutable state
 * comes from the caller as MutableState holders, and this code only reads and writes them, so each
 * write triggers recomposition where those values are read. replyTarget and editTarget pick the
 * mode, draftText holds the typed text, and the main button routes to onEditMessage, onSend or the
 * voice recorder before it clears the draft.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.obvato.nativeapp.VoiceRecorderState
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MaxMessage

/**
 * Holds references to the caller's state and callbacks and is drawn by calling the instance,
 * through the composable invoke operator. isUploading is a plain Boolean fixed at construction,
 * unlike the MutableState fields, so the caller must build a new instance for an upload change to
 * show.
 */
internal class ChatInputBar(
    private val chat: MaxChat,
    private val voiceRecorder: VoiceRecorderState,
    private val replyTarget: MutableState<MaxMessage?>,
    private val editTarget: MutableState<MaxMessage?>,
    private val draftText: MutableState<String>,
    private val onTyping: () -> Unit,
    private val isUploading: Boolean,
    private val attachMenuOpen: MutableState<Boolean>,
    private val launchFilePicker: (String) -> Unit,
    private val onDraftAppearance: suspend () -> String?,
    private val preparingAppearance: MutableState<Boolean>,
    private val uiScope: CoroutineScope,
    private val appearanceShareFailed: MutableState<Boolean>,
    private val pendingPickAsPhoto: MutableState<Boolean>,
    private val onEditMessage: (Long, String) -> Unit,
    private val onSend: (String, Long?) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // A chat that cannot be written to gets only the notice, so none of the callbacks or state
        // holders can be touched on this path.
        if (!chat.canWrite) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    uiText("Канал (только чтение)"),
                    color = MyMaxColors.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        } else {
            Column(modifier = Modifier.fillMaxWidth()) {
                // These .value reads inside composition subscribe this scope, so when another part
                // of the app sets a reply or edit target, the banner appears on the next frame.
                val activeReply = replyTarget.value
                val activeEdit = editTarget.value
                // The banner shows when either target is set; if both are set, the edit target
                // wins for both the title and the preview.
                if (activeReply != null || activeEdit != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MyMaxColors.surfaceAlt)
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .width(3.dp)
                                .height(30.dp)
                                .background(MyMaxColors.accentBright, RoundedCornerShape(2.dp)),
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                uiText(if (activeEdit != null) "Редактирование" else "Ответ на сообщение"),
                                color = MyMaxColors.accentBright,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // A blank preview falls back to the target's attachment summary, then to a generic label
                            val previewText = activeEdit?.text ?: activeReply?.text
                            // Example: editing a message with text "ok" shows "ok". A reply whose
                            // text is blank but that has an attachSummary shows the summary. If
                            // the text is blank and attachSummary is null, the generic label is
                            // used.
                            Text(
                                if (previewText.isNullOrBlank()) {
                                    (activeEdit ?: activeReply)?.attachSummary ?: uiText("Сообщение")
                                } else {
                                    previewText
                                },
                                color = MyMaxColors.textSecondary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Closing always drops the reply target. Only an active edit also empties
                        // the draft, so text typed while replying is kept.
                        IconButton(onClick = {
                            replyTarget.value = null
                            if (editTarget.value != null) {
                                editTarget.value = null
                                draftText.value = ""
                            }
                        }, modifier = Modifier.size(32.dp)) { CloseIcon() }
                    }
                }
                // While recording, this row replaces the attach button and text field, so the
                // draft cannot be changed until recording ends or is cancelled.
                if (voiceRecorder.isRecording) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // cancel is a function-typed property and is passed as the click handler
                        // as it is, not wrapped in a new lambda.
                        IconButton(onClick = voiceRecorder.cancel) { CancelIcon() }
                        Spacer(Modifier.width(8.dp))
                        Box(
                            Modifier
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(MyMaxColors.danger),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            uiText("Запись голосового..."),
                            modifier = Modifier.weight(1f),
                            color = MyMaxColors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Box(
                            modifier = Modifier
                                .size(46.dp)
                                .clip(CircleShape)
                                .background(MyMaxColors.danger),
                            contentAlignment = Alignment.Center,
                        ) {
                            // This is the same startOrStop the mic button calls to begin
                            // recording; pressed here, while isRecording is true, it acts as the
                            // stop.
                            IconButton(onClick = voiceRecorder.startOrStop) { StopRecordingIcon() }
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // The Box gives the DropdownMenu its anchor, so the menu opens at the
                        // attach button.
                        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                            // The button only raises attachMenuOpen, which the DropdownMenu below
                            // reads. It is disabled during an upload or while editing, so
                            // attachments never mix with an edit.
                            IconButton(
                                onClick = { attachMenuOpen.value = true },
                                enabled = !isUploading && editTarget.value == null,
                            ) { AttachIcon(isUploading) }
                            DropdownMenu(
                                expanded = attachMenuOpen.value,
                                onDismissRequest = { attachMenuOpen.value = false },
                                containerColor = MyMaxColors.surfaceAlt,
                            ) {
                                ChatAttachMenu(
                                    launchFilePicker = launchFilePicker,
                                    onDraftAppearance = onDraftAppearance,
                                    preparingAppearance = preparingAppearance,
                                    uiScope = uiScope,
                                    draftText = draftText,
                                    editTarget = editTarget,
                                    replyTarget = replyTarget,
                                    appearanceShareFailed = appearanceShareFailed,
                                    attachMenuOpen = attachMenuOpen,
                                    pendingPickAsPhoto = pendingPickAsPhoto,
                                )
                            }
                        }
                        // This single snapshot of the draft feeds both the field and the canSend
                        // and showMic checks, so the button state always matches the text shown in
                        // this frame.
                        val text = draftText.value
                        OutlinedTextField(
                            value = text,
                            onValueChange = { draftText.value = it; if (it.isNotBlank() && editTarget.value == null) onTyping() },
                            modifier = Modifier.weight(1f),
                            placeholder = { InputPlaceholder(editTarget) },
                            maxLines = 5,
                            shape = RoundedCornerShape(20.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = MyMaxColors.textPrimary,
                                unfocusedTextColor = MyMaxColors.textPrimary,
                                focusedContainerColor = MyMaxColors.surfaceAlt,
                                unfocusedContainerColor = MyMaxColors.surfaceAlt,
                                focusedBorderColor = MyMaxColors.accentBright.copy(alpha = 0.62f),
                                unfocusedBorderColor = MyMaxColors.divider,
                            ),
                        )
                        Spacer(Modifier.width(8.dp))
                        // Example: a draft of "  " is blank, so canSend is false; showMic is true
                        // unless an edit is active or an upload is running. In edit mode with an
                        // empty draft, both are false and the button is disabled.
                        val canSend = text.isNotBlank() && !isUploading
                        val showMic = text.isBlank() && editTarget.value == null && !isUploading
                        Box(
                            modifier = Modifier
                                .size(46.dp)
                                .clip(CircleShape)
                                .background(if (canSend) MyMaxColors.accentBright else MyMaxColors.surfaceAlt),
                            contentAlignment = Alignment.Center,
                        ) {
                            // One button: records voice when the draft is empty, otherwise sends or saves the edit
                            IconButton(
                                onClick = {
                                    if (showMic) {
                                        voiceRecorder.startOrStop()
                                    } else if (canSend) {
                                        val editing = editTarget.value
                                        if (editing != null) {
                                            // The edit callback reads draftText at click time and
                                            // passes the edited message's id. Clearing editTarget
                                            // afterwards returns the composer to normal mode.
                                            onEditMessage(editing.id, draftText.value)
                                            editTarget.value = null
                                            draftText.value = ""
                                        } else {
                                            // The reply id is null when no reply is active, so a
                                            // plain send and a reply share the same onSend path.
                                            // The reply target and draft are cleared only after
                                            // the send is handed off.
                                            onSend(draftText.value, replyTarget.value?.id)
                                            replyTarget.value = null
                                            draftText.value = ""
                                        }
                                    }
                                },
                                enabled = canSend || showMic,
                            ) { SendOrMicIcon(showMic, canSend) }
                        }
                    }
                }
            }
        }
    }
}
