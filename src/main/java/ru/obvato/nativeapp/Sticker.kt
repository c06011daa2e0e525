/*
 * The common side of the sticker and GIF views; Sticker.android.kt holds the actual ones.
 */
package ru.obvato.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
expect fun ProfileGif(path: String, play: Boolean, modifier: Modifier = Modifier)

@Composable
expect fun PlatformSticker(url: String?, animationUrl: String?, play: Boolean, modifier: Modifier = Modifier)
