@file:JvmName("AppReleaseKt")

package ru.obvato.nativeapp.protocol

/** Верхняя граница размера APK обновления (160 МиБ). */
const val MAX_UPDATE_BYTES: Long = 160L * 1024 * 1024
