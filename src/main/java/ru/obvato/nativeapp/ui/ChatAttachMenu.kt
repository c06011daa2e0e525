/*
 * Items of the composer's attach menu: a photo or video, any file, or a message that shares the
 * user's own appearance. Every item closes the menu first. The pickers only raise the flag that
 * tells the caller how to send the picked file; the appearance item puts the prepared text into the
 * draft, so the user sends it like any other message.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.MaxMessage

@Composable
internal fun ColumnScope.ChatAttachMenu(
    launchFilePicker: (String) -> Unit,
    onDraftAppearance: suspend () -> String?,
    preparingAppearance: MutableState<Boolean>,
    uiScope: CoroutineScope,
    draftText: MutableState<String>,
    editTarget: MutableState<MaxMessage?>,
    replyTarget: MutableState<MaxMessage?>,
    appearanceShareFailed: MutableState<Boolean>,
    attachMenuOpen: MutableState<Boolean>,
    pendingPickAsPhoto: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text(uiText("Фото или видео"), color = MyMaxColors.textPrimary) },
        leadingIcon = { Icon(Icons.Filled.Image, contentDescription = null, tint = MyMaxColors.accentBright) },
        onClick = {
            attachMenuOpen.value = false
            pendingPickAsPhoto.value = true
            launchFilePicker("image/*,video/*")
        },
    )
    DropdownMenuItem(
        text = { Text(uiText("Файл"), color = MyMaxColors.textPrimary) },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = MyMaxColors.accentBright) },
        onClick = {
            attachMenuOpen.value = false
            pendingPickAsPhoto.value = false
            launchFilePicker("*/*")
        },
    )
    // The appearance text replaces the draft; an active reply stays, so the appearance can be sent
    // as an answer. A null result or an error raises appearanceShareFailed for the caller to show.
    DropdownMenuItem(
        text = {
            Text(
                uiText(if (preparingAppearance.value) "Подождите…" else "Отправить моё оформление"),
                color = MyMaxColors.textPrimary,
            )
        },
        leadingIcon = { Icon(Icons.Filled.Palette, contentDescription = null, tint = MyMaxColors.accentBright) },
        enabled = !preparingAppearance.value && editTarget.value == null,
        onClick = {
            attachMenuOpen.value = false
            preparingAppearance.value = true
            appearanceShareFailed.value = false
            uiScope.launch {
                try {
                    val draft = onDraftAppearance()
                    if (draft != null) {
                        draftText.value = draft
                    } else {
                        appearanceShareFailed.value = true
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    appearanceShareFailed.value = true
                } finally {
                    preparingAppearance.value = false
                }
            }
        },
    )
}
