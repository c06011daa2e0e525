/*
 * Names the icons the chat screens share, so the overlays pick them from one place.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.vector.ImageVector

internal object AppIcons {
    val OpenInNew: ImageVector
        get() = Icons.AutoMirrored.Filled.OpenInNew
    val Close: ImageVector
        get() = Icons.Filled.Close
}
