/*
 * Edits a name, an optional last name, a description and a photo in a dialog. It first fetches the
 * starting values through the suspending load lambda, then hands the edited values to the
 * suspending onSave lambda. A LaunchedEffect keyed on a retry counter fills the initial state;
 * until that state is set, only a loading or error dialog is shown and the function returns early.
 * Once data exists, local editable state is seeded from it, derived flags decide whether saving is
 * allowed, and a coroutine scope runs the save, closing the dialog only on success.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import ru.obvato.nativeapp.PickedFile
import ru.obvato.nativeapp.rememberFilePicker

/**
 * Диалог редактирования имени (и фамилии), описания и фото — для профиля
 * и группы: данные приходят из [load], сохраняются через [onSave].
 * Фамилия null в [ProfileEditData] означает диалог группы.
 */
@Composable
fun ProfileEditDialog(
    title: String,
    onDismiss: () -> Unit,
    load: suspend () -> ProfileEditData,
    onSave: suspend (firstName: String, lastName: String, description: String, photo: PickedFile?) -> Unit,
) {
    var initial by remember { mutableStateOf<ProfileEditData?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // Счётчик попыток: «Повторить» перезапускает загрузку без закрытия диалога.
    var attempt by remember { mutableStateOf(0) }
    // Each increment of attempt from the retry button restarts this effect and calls load again.
    // The failure flag is cleared first so the spinner returns while the new attempt runs.
    // Timeouts count as a failed load, while other cancellations are rethrown so that leaving the
    // composition stops the effect instead of showing an error.
    LaunchedEffect(attempt) {
        loadFailed = false
        try {
            initial = load()
        } catch (e: TimeoutCancellationException) {
            loadFailed = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadFailed = true
        }
    }
    val current = initial
    if (current == null) {
        // Пока данных нет — спиннер, при ошибке — сообщение и кнопка повтора.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(title) },
            text = {
                if (loadFailed) {
                    Text(uiText("Не удалось загрузить данные. Попробуй ещё раз."), color = MyMaxColors.danger)
                } else {
                    CircularProgressIndicator(Modifier.size(24.dp), color = MyMaxColors.accentBright)
                }
            },
            confirmButton = {
                if (loadFailed) TextButton(onClick = { attempt++ }) { Text(uiText("Повторить")) }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text(uiText("Закрыть")) } },
            containerColor = MyMaxColors.surface,
            titleContentColor = MyMaxColors.textPrimary,
        )
        return
    }
    // These remember calls are reached only after the early return is passed, so the fields are
    // seeded once from the first loaded data; a null last name becomes an empty field.
    var name by remember { mutableStateOf(current.name) }
    var lastName by remember { mutableStateOf(current.lastName ?: "") }
    var description by remember { mutableStateOf(current.description) }
    var photo by remember { mutableStateOf<PickedFile?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val pickPhotoFile = rememberFilePicker(
        10 * 1024 * 1024,
        onReadError = { error = "Не удалось открыть фото. Выбери изображение до 10 МБ." },
    ) { photo = it; error = null }

    // Null means the description text still equals the loaded one. Any edit yields the trimmed
    // text, so typing "Hi " over "Hi" gives "Hi", which is non-null and counts as a change.
    val normalizedDescription = description.takeUnless { it == current.description }?.trim()
    val limit = current.descriptionLimit
    // With a limit of 100, an edited description of 101 characters after trimming sets tooLong; an
    // untouched description or a null limit never does.
    val tooLong = limit != null && normalizedDescription != null && normalizedDescription.length > limit
    val personal = current.lastName != null
    // The confirm button needs at least one difference: the trimmed name or last name against the
    // loaded values, an edited description, or a picked photo.
    val changed = name.trim() != current.name ||
        lastName.trim() != (current.lastName ?: "") ||
        normalizedDescription != null ||
        photo != null
    val nameLabel = uiText(if (personal) "Имя" else "Название")
    // Пока идёт сохранение, закрытие диалога мимо кнопок игнорируется.
    val closeUnlessSaving = { if (!saving) onDismiss() }

    AlertDialog(
        onDismissRequest = closeUnlessSaving,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Shows the freshly picked image bytes cropped to a circle; otherwise it shows
                    // the stored avatar, drawn with the name as currently typed.
                    val picked = photo
                    if (picked == null) {
                        UserAvatar(name, 0L, current.avatarUrl, 52.dp)
                    } else {
                        AsyncImage(
                            model = picked.bytes,
                            contentDescription = uiText("Аватар"),
                            modifier = Modifier.size(52.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Column {
                        TextButton(onClick = { pickPhotoFile("image/*") }, enabled = !saving) {
                            Text(uiText("Выбрать фото"))
                        }
                        // Removing only discards the local pick, so the stored avatar is shown
                        // again and a later save passes a null photo.
                        if (picked != null) {
                            TextButton(onClick = { photo = null; error = null }, enabled = !saving) {
                                Text(uiText("Убрать фото"))
                            }
                        }
                    }
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !saving,
                    label = { Text(nameLabel) },
                )
                // Поле фамилии есть только у профиля.
                if (personal) {
                    OutlinedTextField(
                        value = lastName,
                        onValueChange = { lastName = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        enabled = !saving,
                        label = { Text(uiText("Фамилия")) },
                    )
                }
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4,
                    minLines = 2,
                    enabled = !saving,
                    label = { Text(uiText(if (personal) "О себе" else "Описание")) },
                    isError = tooLong,
                )
                if (tooLong) Text(uiText("Описание слишком длинное"), color = MyMaxColors.danger)
                // error holds messages from both the file picker and a failed save; picking or
                // removing a photo and starting a save clear it.
                error?.let { Text(uiText(it), color = MyMaxColors.danger) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        // Name and last name are passed untrimmed. For a group the last name is
                        // always an empty string, and an untouched description arrives as an empty
                        // string via orEmpty.
                        try {
                            if (personal) {
                                onSave(name, lastName, normalizedDescription.orEmpty(), photo)
                            } else {
                                onSave(name, "", normalizedDescription.orEmpty(), photo)
                            }
                            // Runs only when onSave returns without throwing; a thrown exception
                            // keeps the dialog open with an error message, and finally re-enables
                            // the controls either way.
                            onDismiss()
                        } catch (e: Exception) {
                            error = "Не удалось сохранить. Попробуй ещё раз."
                        } finally {
                            saving = false
                        }
                    }
                },
                enabled = !saving && changed && name.isNotBlank() && !tooLong,
            ) {
                Text(uiText(if (saving) "Сохраняю…" else "Сохранить"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) {
                Text(uiText("Отмена"))
            }
        },
        containerColor = MyMaxColors.surface,
        textContentColor = MyMaxColors.textSecondary,
        titleContentColor = MyMaxColors.textPrimary,
    )
}
