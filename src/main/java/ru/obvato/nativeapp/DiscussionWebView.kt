/*
 * The common side of DiscussionWebView; DiscussionWebView.android.kt holds the actual one.
 */
package ru.obvato.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
expect fun DiscussionWebView(
    url: String,
    onClose: () -> Unit,
    onFailure: () -> Unit,
    modifier: Modifier = Modifier,
    onTelegramLink: ((String) -> Unit)? = null,
)
