/*
 * Shows a modal PIN dialog that either sets up a 6-digit PIN or checks it, then performs the
 * requested privacy action on a chat or shows the list of protected chats. The composable holds
 * the dialog state (step, typed PIN, first entry, busy flag, error, clock) and passes it to
 * submit. submit moves CREATE → CONFIRM locally and runs the PIN check on a background coroutine.
 * It then hands the checked state to finish, which saves it through the store and then closes,
 * opens, protects or switches to the list. Every exit clears store.prompt.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.obvato.nativeapp.cancelNotification
import ru.obvato.nativeapp.currentTimeMillis
import ru.obvato.nativeapp.protocol.ChatPrivacy
import ru.obvato.nativeapp.protocol.ChatPrivacyStore
import ru.obvato.nativeapp.protocol.MaxChat
import ru.obvato.nativeapp.protocol.MyMaxLanguage
import ru.obvato.nativeapp.protocol.PinEngine
import ru.obvato.nativeapp.protocol.PrivacyAction
import ru.obvato.nativeapp.protocol.PrivacyPrompt

/**
 * Renders the dialog for one PrivacyPrompt and reads the live ChatPrivacy from store.state, so it
 * recomposes whenever the stored state changes.
 */
@Composable
fun PrivateChatsDialog(
    request: PrivacyPrompt,
    store: ChatPrivacyStore,
    engine: PinEngine,
    chats: List<MaxChat>,
    onOpen: (Long) -> Unit,
) {
    val privacy = store.state.collectAsState()
    val en = LocalMyMaxLanguage.current == MyMaxLanguage.ENGLISH
    val scope = rememberCoroutineScope()
    // The starting step is chosen only once per composition: CREATE when no verifier is stored
    // yet, otherwise VERIFY.
    val step = remember {
        mutableStateOf(if (privacy.value.verifier.isEmpty()) Step.CREATE else Step.VERIFY)
    }
    val pin = remember { mutableStateOf("") }
    val first = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val now = remember { mutableStateOf(currentTimeMillis()) }
    // Keyed on retryAt, so a new lockout restarts this loop. It advances now once a second until
    // now reaches retryAt and then stops.
    LaunchedEffect(privacy.value.retryAt) {
        while (now.value < privacy.value.retryAt) {
            delay(1_000)
            now.value = currentTimeMillis()
        }
    }
    // Remaining lockout in whole seconds, rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2.
    // Once retryAt has passed the result is 0 or negative, so the button and field become enabled
    // again.
    val wait = (privacy.value.retryAt - now.value + 999) / 1_000
    val list = step.value == Step.LIST
    AlertDialog(
        onDismissRequest = { close(store) },
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        // When protection is unavailable or the list is shown, the button only
                        // closes. In every other step it goes through submit, which decides from
                        // step itself what to do.
                        privacy.value.unavailable -> close(store)
                        list -> close(store)
                        step.value == Step.CREATE -> submit(wait, scope, pin, busy, error, step, first, en, store, request, privacy, engine, now, onOpen)
                        step.value == Step.CONFIRM -> submit(wait, scope, pin, busy, error, step, first, en, store, request, privacy, engine, now, onOpen)
                        else -> submit(wait, scope, pin, busy, error, step, first, en, store, request, privacy, engine, now, onOpen)
                    }
                },
                enabled = !busy.value && wait <= 0,
            ) {
                Text(
                    when {
                        privacy.value.unavailable -> t(en, "Закрыть", "Close")
                        list -> t(en, "Закрыть", "Close")
                        step.value == Step.CREATE -> t(en, "Далее", "Next")
                        step.value == Step.CONFIRM -> t(en, "Сохранить", "Save")
                        // These action-based labels are reached only in the VERIFY step, because
                        // CREATE and CONFIRM are matched first.
                        request.action == PrivacyAction.OPEN -> t(en, "Открыть", "Open")
                        request.action == PrivacyAction.HIDE -> t(en, "Скрыть", "Hide")
                        else -> t(en, "Далее", "Next")
                    },
                )
            }
        },
        dismissButton = {
            TextButton(onClick = { close(store) }) { Text(t(en, "Отмена", "Cancel")) }
        },
        icon = { Text("🔒") },
        title = {
            Text(
                when {
                    privacy.value.unavailable -> t(en, "Защита недоступна", "Protection unavailable")
                    list -> t(en, "Защищённые чаты", "Protected chats")
                    step.value == Step.CREATE -> t(en, "Создай PIN", "Create a PIN")
                    step.value == Step.CONFIRM -> t(en, "Повтори PIN", "Confirm PIN")
                    else -> t(en, "Введи PIN", "Enter PIN")
                },
                color = MyMaxColors.textPrimary,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (privacy.value.unavailable) {
                    Text(t(en, "Не удалось открыть хранилище ключей.", "Could not access the keystore."))
                } else if (list) {
                    // The list shows chats that are hidden together with chats that are locked.
                    val ids = privacy.value.hidden + privacy.value.locked
                    if (ids.isEmpty()) {
                        Text(t(en, "Зажми чат и выбери «Скрыть чат» или «Поставить PIN».", "Hold a chat and choose Hide chat or Lock with PIN."))
                    }
                    LazyColumn(Modifier.heightIn(max = 300.dp)) {
                        // Rows are keyed by chat id so each row keeps its identity when the set
                        // changes.
                        items(ids.toList(), key = { it }) { id ->
                            chatRow(id, chats, privacy, en, store, onOpen, error)
                        }
                    }
                    // Change PIN restarts the CREATE → CONFIRM flow. For a MANAGE prompt the new
                    // verifier is saved and the dialog returns to LIST.
                    TextButton(onClick = { error.value = ""; step.value = Step.CREATE }) {
                        Text(t(en, "Изменить PIN", "Change PIN"))
                    }
                    if (ids.isEmpty()) {
                        // With nothing protected, Save stores a ChatPrivacy built only from the
                        // prompt's owner and closes if saving succeeded.
                        TextButton(onClick = { if (save(store, en, error, ChatPrivacy(request.owner))) close(store) }) {
                            Text(t(en, "Сохранить", "Save"))
                        }
                    }
                } else {
                    if (step.value == Step.CREATE) {
                        Text(
                            t(
                                en,
                                "6 цифр для защищённых чатов этого аккаунта на устройстве. Восстановить PIN нельзя.",
                                "6 digits for protected chats in this account on this device. The PIN cannot be recovered.",
                            ),
                            fontSize = 13.sp,
                        )
                    }
                    if (request.action == PrivacyAction.HIDE && step.value != Step.CONFIRM) {
                        Text(
                            t(en, "Найти чат можно в разделе «Настройки → Приватность».", "Find this chat in Settings → Privacy."),
                            fontSize = 13.sp,
                        )
                    }
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = { pin.value = it.filter { ch -> ch in '0'..'9' }.take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && wait <= 0,
                        label = { Text("PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                    if (wait > 0) Text(t(en, "Повтори через ", "Try again in ") + "$wait" + t(en, " с", " s"))
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MyMaxColors.danger)
            }
        },
        containerColor = MyMaxColors.surface,
    )
}

private fun t(en: Boolean, ru: String, english: String) = if (en) english else ru

/**
 * Clearing the store's prompt is how every path dismisses this dialog.
 */
private fun close(store: ChatPrivacyStore) {
    store.prompt.value = null
}

/**
 * Returns the store's save result. On failure it also sets the error text, so callers only need to
 * react to success.
 */
private fun save(store: ChatPrivacyStore, en: Boolean, error: MutableState<String>, next: ChatPrivacy): Boolean =
    store.save(next).also {
        if (!it) error.value = t(en, "Не удалось сохранить защиту", "Could not save protection")
    }

/**
 * Applies the action after a correct or newly created PIN. For MANAGE it saves and shows the list.
 * With no chat id it closes without saving. For OPEN it saves, closes, then opens the chat. Any
 * other action saves the chat as protected, hidden only for HIDE, cancels the chat's notification
 * and closes. Nothing happens beyond the error text if save fails.
 */
private fun finish(
    request: PrivacyPrompt,
    onOpen: (Long) -> Unit,
    store: ChatPrivacyStore,
    en: Boolean,
    error: MutableState<String>,
    step: MutableState<Step>,
    verified: ChatPrivacy,
) {
    val id = request.chat
    when {
        request.action == PrivacyAction.MANAGE -> {
            if (save(store, en, error, verified)) step.value = Step.LIST
        }
        id == null -> close(store)
        request.action == PrivacyAction.OPEN -> {
            if (save(store, en, error, verified)) {
                close(store)
                onOpen(id)
            }
        }
        else -> {
            if (save(store, en, error, verified.protect(id, request.action == PrivacyAction.HIDE))) {
                cancelNotification(id)
                close(store)
            }
        }
    }
}

/**
 * Handles the confirm button. CREATE and a mismatched CONFIRM are resolved synchronously. A
 * matching CONFIRM or a VERIFY runs the PIN work off the main thread while busy blocks further
 * input.
 */
private fun submit(
    wait: Long,
    scope: CoroutineScope,
    pin: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    step: MutableState<Step>,
    first: MutableState<String>,
    en: Boolean,
    store: ChatPrivacyStore,
    request: PrivacyPrompt,
    privacy: State<ChatPrivacy>,
    engine: PinEngine,
    now: MutableState<Long>,
    onOpen: (Long) -> Unit,
) {
    val value = pin.value
    // Ignores the press while a check is running, while the PIN is shorter than six digits, or
    // during a lockout.
    if (busy.value || value.length != 6 || wait > 0) return
    pin.value = ""
    error.value = ""
    if (step.value == Step.CREATE) {
        first.value = value
        step.value = Step.CONFIRM
        return
    }
    // A mismatch discards the first entry and starts over at CREATE with an error.
    if (step.value == Step.CONFIRM && value != first.value) {
        first.value = ""
        step.value = Step.CREATE
        error.value = t(en, "PIN-коды не совпали. Попробуй ещё раз.", "PINs did not match. Try again.")
        return
    }
    first.value = ""
    busy.value = true
    scope.launch {
        try {
            // Snapshot of the stored state. The check is run against it, and it is compared again
            // afterwards.
            val before = privacy.value
            val result = withContext(Dispatchers.Default) {
                // In CONFIRM a fresh verifier is created from the PIN. Otherwise the PIN is
                // checked against the stored verifier, and null means it was wrong.
                if (step.value == Step.CONFIRM) engine.create(value)
                else before.verifier.takeIf { engine.matches(value, it) }
            }
            // The dialog or the stored state changed while the PIN was being checked.
            if (store.prompt.value != request || store.state.value != before) return@launch
            now.value = currentTimeMillis()
            // A wrong PIN saves the state that failed produces for the current time. A later
            // retryAt in it restarts the countdown above. The message is set only if that save
            // worked.
            if (result == null) {
                if (save(store, en, error, before.failed(now.value)))
                    error.value = t(en, "Неверный PIN", "Incorrect PIN")
            } else {
                // On success the returned verifier replaces the stored one and the attempt counter
                // and lockout are reset before finish saves it.
                finish(request, onOpen, store, en, error, step, before.copy(verifier = result, failures = 0, retryAt = 0L))
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            error.value = t(en, "Не удалось проверить PIN", "PIN check failed")
        } finally {
            // Runs on every exit, including the stale-state return and errors, so the dialog never
            // stays stuck in busy.
            busy.value = false
        }
    }
}

/**
 * One row of the protected-chats list: the chat's title and whether it is hidden or locked, with
 * buttons to open it, move it between hidden and locked, or drop its protection. Changes go
 * through save, so a failed write only sets the error text.
 */
@Composable
private fun chatRow(
    id: Long,
    chats: List<MaxChat>,
    privacy: State<ChatPrivacy>,
    en: Boolean,
    store: ChatPrivacyStore,
    onOpen: (Long) -> Unit,
    error: MutableState<String>,
) {
    val hidden = id in privacy.value.hidden
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // A chat missing from the loaded list is shown by its id.
        Text(
            chats.firstOrNull { it.id == id }?.title ?: "ID: $id",
            color = MyMaxColors.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(if (hidden) t(en, "Скрыт", "Hidden") else t(en, "Под PIN", "Locked"), color = MyMaxColors.textSecondary, fontSize = 12.sp)
        Row {
            // The PIN was already checked to reach the list, so the chat opens straight away.
            TextButton(onClick = { close(store); onOpen(id) }) { Text(t(en, "Открыть", "Open")) }
            TextButton(onClick = { save(store, en, error, privacy.value.protect(id, !hidden)) }) {
                Text(if (hidden) t(en, "Под PIN", "Lock") else t(en, "Скрыть", "Hide"))
            }
            TextButton(onClick = { save(store, en, error, privacy.value.remove(id)) }) { Text(t(en, "Убрать", "Remove")) }
        }
    }
}
