/*
 * Draws the heading above the message search hits, showing how many were found.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MaxMessage

@Composable
internal fun LazyItemScope.SearchHitsHeader(messageHits: List<MaxMessage>) {
    Text(
        uiText("Найдено в локальном кэше · ${messageHits.size}"),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = MyMaxColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}
