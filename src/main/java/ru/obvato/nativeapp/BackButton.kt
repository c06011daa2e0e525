/*
 * The back arrow that MainActivity hands to App() for the top bars of its screens.
 */
package ru.obvato.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.obvato.nativeapp.ui.MyMaxColors
import ru.obvato.nativeapp.ui.uiText

@Composable
fun BackButton() {
    Icon(Icons.Filled.ArrowBack, contentDescription = uiText("Назад"), tint = MyMaxColors.textPrimary)
}
