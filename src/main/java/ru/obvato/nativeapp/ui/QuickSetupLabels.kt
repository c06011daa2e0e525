/*
 * Texts of the quick-setup buttons and of the device-setup dialog title, each passed through
 * uiText.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun DeviceSetupButtonLabel() {
    // Same text as DeviceSetupTitle, but styled as a button label at 15 sp semibold with no color
    // set, so the button's content color applies.
    Text(uiText("Подобрать под телефон"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun ContinueButtonLabel() {
    Text(uiText("Сохранить и продолжить"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun DeviceSetupTitle() {
    Text(uiText("Подобрать под телефон"), color = MyMaxColors.textPrimary)
}

/**
 * The Apply and Close labels set no size, weight or color, so the enclosing button's text style
 * and content color apply.
 */
@Composable
internal fun ApplyButtonLabel() {
    Text(uiText("Применить"))
}

@Composable
internal fun CloseButtonLabel() {
    Text(uiText("Закрыть"))
}
