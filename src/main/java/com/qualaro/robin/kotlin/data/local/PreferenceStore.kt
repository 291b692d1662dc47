package com.qualaro.robin.kotlin.data.local

import com.qualaro.robin.kotlin.data.prefs.PrefsStore

/**
 * The address and navigation code's name for the app's key-value settings; it reads and writes
 * the same values as PrefsStore.
 */
object PreferenceStore {
    fun put(key: String, value: Any?) = PrefsStore.put(key, value)

    fun getValue(key: String, default: Any): Any = PrefsStore.get(key, default)
}
