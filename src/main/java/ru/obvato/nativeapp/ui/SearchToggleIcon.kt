/*
 * Chooses the search button's icon and its uiText label from whether search is open, Close when
 * open and Search when closed.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun SearchToggleIcon(searchOpen: Boolean) {
    // The icon and its label both test searchOpen, so they always match.
    Icon(
        if (searchOpen) Icons.Filled.Close else Icons.Filled.Search,
        contentDescription = uiText(if (searchOpen) "Закрыть" else "Поиск"),
    )
}
