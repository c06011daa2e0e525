/*
 * Renders the account part of a lazy list item: a username field with a link button, a ban notice,
 * and a toggleable form for a profile verification code. All input lives in MutableState holders
 * owned by the caller, so values survive recomposition here. Each button builds an action from
 * these holders and passes it to runAccountAction. The busy flag disables the username field and
 * both buttons.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.CoroutineScope
import ru.obvato.nativeapp.protocol.MyMaxIdentity
import ru.obvato.nativeapp.protocol.ProfileSyncClient

@Composable
internal fun LazyItemScope.AccountsItemContent(
    username: MutableState<String>,
    valid: Boolean,
    identity: MyMaxIdentity?,
    scope: CoroutineScope,
    sync: ProfileSyncClient,
    userId: Long,
    clean: String,
    onRefreshIdentity: () -> Unit,
    onLinkUsername: suspend (String) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    showCode: MutableState<Boolean>,
    code: MutableState<String>,
) {
    // Input is capped at 33 characters, one more than the stated maximum, so the 32-character rule
    // is not enforced here; the link button relies on the caller's valid flag.
    OutlinedTextField(
        value = username.value,
        onValueChange = { value ->
            username.value = value.take(33)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        label = { Text(uiText("Имя пользователя")) },
        singleLine = true,
    )
    Text(
        text = uiText("От 3 до 32 символов. Русские и английские буквы, цифры и подчёркивание. Имя видно другим пользователям."),
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        text = uiText("Чтобы ник был виден в карточке, MyMAX добавит короткий код в публичное поле «О себе» в MAX. Остальной текст сохранится."),
        style = MaterialTheme.typography.bodySmall,
    )
    // The action gets clean, not username.value. The button is enabled only when valid is true,
    // busy is false and the identity is not banned; a null identity counts as not banned.
    Button(
        onClick = { runAccountAction(scope, busy, message, linkUsernameAction(
            sync,
            userId,
            clean,
            onRefreshIdentity,
            onLinkUsername,
            message))
        },
        enabled = valid && !busy.value && identity?.banned != true,
    ) {
        Text(text = uiText("Добавить имя пользователя"))
    }
    // Shown only when the identity is non-null and banned.
    if (identity?.banned == true) {
        Text(text = uiText("Облачный аккаунт MyMAX заблокирован."))
    }
    // Visible when the identity is null or is neither admin nor banned. Hiding this toggle does
    // not reset showCode, so an open code form stays on screen.
    if (identity?.admin != true && identity?.banned != true) {
        TextButton(
            onClick = { showCode.value = !showCode.value },
        ) {
            Text(text = uiText("Подтверждение профиля"))
        }
    }
    if (showCode.value) {
        // Capped at exactly the 32 characters the check below needs. The password transformation
        // masks the code. Unlike the username field, this field is not disabled while busy.
        OutlinedTextField(
            value = code.value,
            onValueChange = { value ->
                code.value = value.take(32)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(uiText("Код подтверждения")) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // The verification code is exactly 32 hex characters
        val match = Regex("[A-Fa-f0-9]{32}").matches(code.value) &&
            !busy.value
        // Receives the code and showCode holders themselves rather than the current string, so the
        // action works with live state.
        Button(
            onClick = { runAccountAction(scope, busy, message, verifyCodeAction(
                sync,
                userId,
                onRefreshIdentity,
                code,
                showCode,
                message))
            },
            enabled = match,
        ) {
            Text(text = uiText("Подтвердить профиль"))
        }
    }
}
