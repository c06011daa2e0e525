package ru.obvato.nativeapp

/**
 * Состояние записи голосового: флаг записи и коллбэки [startOrStop] и [cancel].
 */
data class VoiceRecorderState(
    val isRecording: Boolean,
    val startOrStop: () -> Unit,
    val cancel: () -> Unit,
)
