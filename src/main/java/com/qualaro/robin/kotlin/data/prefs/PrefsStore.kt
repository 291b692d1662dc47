package com.qualaro.robin.kotlin.data.prefs

import com.qualaro.robin.kotlin.MyApplicationKt

/**
 * The app's key-value settings ("APP ID", "USER EMAIL", "CHECKOUT_ID", "IS DEVELOPER MODE
 * ENABLED", ...) in the application's preferences file. A value is read back with the type it was
 * written with; a missing key gives the default.
 *
 * Callers reach the store under several names (instance, prefs, store, Companion, INSTANCE) and
 * call its two operations under several names; all of them are the same object and the same two
 * operations.
 */
object PrefsStore {
    @JvmField val instance = this
    @JvmField val prefs = this
    @JvmField val store = this
    @JvmField val Companion = this

    /** Stores a String, Boolean, Int, Long or Float; null removes the key. */
    fun put(key: String, value: Any?) {
        val editor = MyApplicationKt.getPreferences().edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun get(key: String, default: Any): Any = MyApplicationKt.getPreferences().all[key] ?: default

    fun getBoolean(key: String, default: Boolean): Boolean = get(key, default) as? Boolean ?: default

    fun save(key: String, value: Any?) = put(key, value)
    fun putValue(key: String, value: Any?) = put(key, value)
    fun putString(key: String, value: String?) = put(key, value)
    fun savePreference(key: String, value: Any?) = put(key, value)
    fun getValue(key: String, default: Any): Any = get(key, default)
    fun getString(key: String, default: String): Any = get(key, default)
    fun getInt(key: String, default: Int): Any = get(key, default)
    fun getPreference(key: String, default: Any): Any = get(key, default)
}
