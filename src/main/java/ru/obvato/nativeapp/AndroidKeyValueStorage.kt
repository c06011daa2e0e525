/*
 * KeyValueStorage on the app's SharedPreferences file. Every instance over the same context reads
 * and writes the same file; storing null removes the key.
 */
package ru.obvato.nativeapp

import android.content.Context

class AndroidKeyValueStorage(context: Context) : KeyValueStorage {
    private val prefs = context.getSharedPreferences("mymax", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?) {
        if (value == null) prefs.edit().remove(key).apply() else prefs.edit().putString(key, value).apply()
    }

    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }
}
