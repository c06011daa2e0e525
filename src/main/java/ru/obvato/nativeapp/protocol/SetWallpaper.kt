/*
 * Copies a picked file in as the screen wallpaper, stores its path and a video flag, then pushes
 * both into the settings flow. A null save result returns early and changes nothing.
 */
package ru.obvato.nativeapp.protocol

import kotlinx.coroutines.flow.update

import ru.obvato.nativeapp.PickedFile
import ru.obvato.nativeapp.savePickedWallpaper

suspend fun setWallpaper(file: PickedFile, client: MaxClient) {
    val stored = savePickedWallpaper(file) ?: return
    // The extension check ignores case, so a file such as "clip.MOV" counts as video even when its
    // MIME type doesn't say so.
    val isVideo = file.mimeType.startsWith("video/") || file.name.lowercase().let { it.endsWith(".mp4") || it.endsWith(".webm") || it.endsWith(".mov") || it.endsWith(".mkv") }
    client.storage.putString("mymax_wallpaper_path", stored)
    client.storage.putBoolean("mymax_wallpaper_is_video", isVideo)
    client._settings.update { it.copy(wallpaperPath = stored, wallpaperIsVideo = isVideo) }
}
