/*
 * Click action for a file attachment that forwards the message id and file id to onOpenFile.
 */
package ru.obvato.nativeapp.ui

import ru.obvato.nativeapp.protocol.MaxAttachment

internal class FileOpenAction(
    private val onOpenFile: (Long, Long) -> Unit,
    private val msgId: Long,
    private val file: MaxAttachment.FileAttach,
) : () -> Unit {
    override fun invoke() = onOpenFile(msgId, file.fileId)
}
