/*
 * Keeps update-check state in the private "crypto_update" preferences: the last check time and one
 * ignored versionCode, each read with a default of zero and written asynchronously with apply().
 */
package ru.obveno.crypto.update

import android.content.Context

/**
 * Мелкое хранилище состояния проверки обновлений: когда последний раз
 * проверяли и какую версию пользователь проигнорировал.
 */
class UpdatePrefs(context: Context) {

    /**
     * The application context is used, so this object never keeps an Activity alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("crypto_update", Context.MODE_PRIVATE)

    fun lastCheck(): Long = prefs.getLong(KEY_LAST_CHECK, 0L)

    fun markChecked(now: Long = System.currentTimeMillis()) {
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
    }

    /** versionCode релиза, который пользователь проигнорировал. */
    fun ignoredVersion(): Int = prefs.getInt(KEY_IGNORED_VERSION, 0)

    fun ignore(versionCode: Int) {
        // Overwrites any earlier value, so only one ignored version is remembered.
        prefs.edit().putInt(KEY_IGNORED_VERSION, versionCode).apply()
    }

    private companion object {
        private const val KEY_LAST_CHECK = "last_check"
        private const val KEY_IGNORED_VERSION = "ignored_version"
    }
}
