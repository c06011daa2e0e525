/*
 * Holds one release's build number, APK size, SHA-256 hash and notes, rejects invalid values when
 * it is built, and checks whether a downloaded file matches it.
 */
package ru.obvato.nativeapp.protocol

/** Верхняя граница размера APK обновления (160 МиБ). */
const val MAX_UPDATE_BYTES: Long = 160L * 1024 * 1024

/**
 * Метаданные одного выпуска приложения.
 *
 * [build] сравнивается как целое число, без парсинга строк версии.
 *
 * [size] и [sha256] проверяются при создании: размер должен быть в пределах
 * [MAX_UPDATE_BYTES], хеш — 64 шестнадцатеричных символа в нижнем регистре.
 *
 * Длина [notes] ограничена на вводе.
 */
data class AppRelease(
    val build: Int,
    val size: Long,
    val sha256: String,
    val notes: String,
) {
    init {
        // require throws IllegalArgumentException, so zero or oversized sizes fail.
        require(build > 0 && size in 1..MAX_UPDATE_BYTES)
        require(sha256.matches(Regex("[a-f0-9]{64}")))
        require(notes.length <= 2_048)
    }

    /** Имя файла APK этого выпуска. */
    val filename: String get() = "MyMAX-$build.apk"

    /**
     * build is widened to Long before comparing, and the hash comparison is exact and
     * case-sensitive.
     */
    fun matches(version: Long, bytes: Long, hash: String): Boolean =
        version == build.toLong() && bytes == size && sha256 == hash
}
