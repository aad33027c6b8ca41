package com.evnevia.urusstrata.security

import android.content.Context

/**
 * Keeps the access token in the app's private preferences; backup_rules leave this file out.
 */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure_tokens", Context.MODE_PRIVATE)

    fun save(token: String) = prefs.edit().putString(KEY, token).apply()

    fun read(): String? = prefs.getString(KEY, null)

    fun clear() = prefs.edit().remove(KEY).apply()

    private companion object {
        const val KEY = "access_token"
    }
}
