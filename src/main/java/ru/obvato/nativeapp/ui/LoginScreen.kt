/*
 * The sign-in screens, one for each AuthStep: the phone number, the captcha check, the code from
 * SMS, the cloud password and the QR code for another device. Each step's action goes to the
 * client through a callback, and the client's reply moves the step on.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.CaptchaWebView
import ru.obvato.nativeapp.QrCodeView
import ru.obvato.nativeapp.protocol.AuthStep
import ru.obvato.nativeapp.protocol.ConnectionStatus

/**
 * Every step except the captcha shares one text field, one title and one error line. Which
 * controls appear and what the buttons send depend on the step's type.
 */
@Composable
fun LoginScreen(
    step: AuthStep,
    status: ConnectionStatus,
    error: String?,
    onRequestCode: (String) -> Unit,
    onCaptchaToken: (String) -> Unit,
    onCode: (String) -> Unit,
    onPassword: (String) -> Unit,
    onQr: () -> Unit,
    onCancel: () -> Unit,
) {
    // The captcha step gives the whole screen to the web view, with no title, padding or error
    // line, and the return stops anything below from drawing.
    if (step is AuthStep.CaptchaChallenge) {
        Column(Modifier.fillMaxSize().background(MyMaxColors.background).statusBarsPadding()) {
            Text(uiText("Проверка безопасности MAX"), Modifier.padding(16.dp), color = MyMaxColors.textPrimary, fontSize = 18.sp)
            CaptchaWebView(step.captchaUrl, onCaptchaToken, onCancel)
        }
        return
    }
    // Keying the saved text by step means it survives configuration changes but starts empty for a
    // different step value, so a phone number typed earlier never prefills the code field.
    var input by rememberSaveable(step) { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(MyMaxColors.background).statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(uiText("Войти в MyMAX"), color = MyMaxColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        // Shown for any status other than READY. Only the phone and QR buttons check the status,
        // while the code and password buttons do not.
        if (status != ConnectionStatus.READY) Text(uiText("Подключение к серверу MAX..."), color = MyMaxColors.textSecondary)
        when (step) {
            is AuthStep.PhoneInput -> {
                Text(uiText("Вход по номеру телефона"), color = MyMaxColors.textSecondary)
                OutlinedTextField(input, { input = it }, Modifier.fillMaxWidth(), label = { Text(uiText("Номер телефона")) },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                // The number is trimmed before sending, so " +7 900 " goes out as "+7 900". The
                // button stays disabled for blank input or while the connection is not READY.
                Button({ onRequestCode(input.trim()) }, Modifier.fillMaxWidth(), enabled = input.isNotBlank() && status == ConnectionStatus.READY) { Text(uiText("Получить код")) }
                TextButton(onQr, enabled = status == ConnectionStatus.READY) { Text(uiText("Вход по QR-коду")) }
            }
            is AuthStep.CodeInput -> {
                Text(uiText("Введите код из SMS"), color = MyMaxColors.textSecondary)
                // Each edit is cut to codeLength and the button needs exactly that length, so with
                // codeLength 6 a pasted "12345678" becomes "123456" and enables it.
                OutlinedTextField(input, { input = it.take(step.codeLength) }, Modifier.fillMaxWidth(), label = { Text(uiText("Код подтверждения")) },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                Button({ onCode(input) }, Modifier.fillMaxWidth(), enabled = input.length == step.codeLength) { Text(uiText("Войти")) }
                // The code, password and QR steps all go back through the same onCancel callback,
                // each under its own label.
                TextButton(onCancel) { Text(uiText("Изменить номер")) }
            }
            is AuthStep.PasswordInput -> {
                Text(uiText("Облачный пароль"), color = MyMaxColors.textSecondary)
                // The hint line appears only when the step carries one.
                step.hint?.let { Text(it, color = MyMaxColors.textSecondary, fontSize = 13.sp) }
                OutlinedTextField(input, { input = it }, Modifier.fillMaxWidth(), label = { Text(uiText("Пароль")) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                // The password is sent untrimmed, and any non-empty text, even only spaces,
                // enables the button.
                Button({ onPassword(input) }, Modifier.fillMaxWidth(), enabled = input.isNotEmpty()) { Text(uiText("Подтвердить")) }
                TextButton(onCancel) { Text(uiText("Отмена")) }
            }
            is AuthStep.QrLogin -> {
                Text(uiText("На другом устройстве откройте в MAX «Настройки → Устройства» и отсканируйте код."), color = MyMaxColors.textSecondary)
                // This step has no submit button, and the only action offered is going back to
                // phone login.
                QrCodeView(step.qrLink, Modifier.size(240.dp))
                TextButton(onCancel) { Text(uiText("По номеру")) }
            }
            else -> Text(uiText("Загрузка чатов..."), color = MyMaxColors.textSecondary)
        }
        // Any non-null error is shown below the step content, so it stays visible across steps
        // until a null error is passed in.
        error?.let { Text(it, color = MyMaxColors.danger, fontSize = 13.sp) }
    }
}
