/*
 * Draws one language choice as its label text, setting the selected entry apart with the bright
 * accent color and semi-bold weight.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.obvato.nativeapp.protocol.MyMaxLanguage

@Composable
internal fun LanguageOption(option: MyMaxLanguage, selected: Boolean) {
    // Padding and size are the same in both states; only color and weight depend on selected.
    Text(option.label, color = if (selected) MyMaxColors.accentBright else MyMaxColors.textSecondary, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, modifier = Modifier.padding(horizontal = 15.dp, vertical = 9.dp))
}
