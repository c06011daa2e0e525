package ru.obvato.nativeapp.protocol

/** Page transition effect. */
enum class PageEffect(val label: String) { SLIDE("Сдвиг"), FADE("Плавно"), ZOOM("Масштаб") }
