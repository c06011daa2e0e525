package ru.obvato.nativeapp

/** Один файл, выбранный пользователем и прочитанный в память. [bytes] — полное
 *  содержимое. */
data class PickedFile(val name: String, val mimeType: String, val bytes: ByteArray)
