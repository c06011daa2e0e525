/*
 * Declares string and boolean storage by key, with boolean reads taking a fallback default. A
 * missing string reads as null, and storing null removes the key.
 */
package ru.obvato.nativeapp

interface KeyValueStorage {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
}
