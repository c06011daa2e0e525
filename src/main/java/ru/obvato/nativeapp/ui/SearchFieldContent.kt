/*
 * Draws the chat-list search field as a single-line outlined text field. The field shows only the
 * searchQuery it is given and sends each edit to controls.searchQuery. The typed text therefore
 * appears only when the caller passes the updated query back in.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.SearchFieldContent(searchQuery: String, controls: ChatListControls) {
    // Both states share the background container, so focus is shown only by the border:
    // accentBright when focused, divider otherwise.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = MyMaxColors.textPrimary,
        unfocusedTextColor = MyMaxColors.textPrimary,
        focusedContainerColor = MyMaxColors.background,
        unfocusedContainerColor = MyMaxColors.background,
        focusedBorderColor = MyMaxColors.accentBright,
        unfocusedBorderColor = MyMaxColors.divider
    )
    OutlinedTextField(
        value = searchQuery,
        onValueChange = { controls.searchQuery = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
        placeholder = { Text("Чаты, каналы и сообщения") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = fieldColors
    )
}
