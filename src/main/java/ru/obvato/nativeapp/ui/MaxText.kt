/*
 * A Text whose Russian source string goes through uiText, so it follows the chosen language.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun MaxText(text: String, color: Color = Color.Unspecified) {
    Text(uiText(text), color = color)
}
