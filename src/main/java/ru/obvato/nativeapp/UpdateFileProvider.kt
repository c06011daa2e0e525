package ru.obvato.nativeapp

import androidx.core.content.FileProvider

// Отдельный FileProvider для файлов автообновления.
class UpdateFileProvider : FileProvider()
