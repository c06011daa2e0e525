/*
 * Pairs an APK file with its build number as one value.
 */
package ru.obvato.nativeapp

import java.io.File

data class VerifiedApk(val file: File, val build: Long)
