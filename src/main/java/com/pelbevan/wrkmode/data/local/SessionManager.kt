/*
 * Stores the signed-in session (token plus user serialized to JSON with Gson) and a server base
 * URL in a DataStore preferences file. The flows re-emit whenever the file changes, while the
 * suspend getters read a single snapshot. Writers change the stored keys, and every reader maps a
 * blank or missing URL to the default.
 */
package com.pelbevan.wrkmode.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.pelbevan.wrkmode.data.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/** One preferences file per process, shared by every SessionManager. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "wrkmode_session")

class SessionManager(private val context: Context) {
    private val gson = Gson()

    // Emits null once clearSession has removed the token.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_TOKEN]
    }

    val userFlow: Flow<User?> = context.dataStore.data.map { prefs ->
        val json = prefs[KEY_USER] ?: return@map null
        // Malformed stored JSON yields null instead of ending the flow with an error.
        try {
            gson.fromJson(json, User::class.java)
        } catch (e: Exception) {
            null
        }
    }

    val baseUrlFlow: Flow<String> = context.dataStore.data.map { prefs ->
        val custom = prefs[KEY_BASE_URL]
        if (custom.isNullOrBlank()) DEFAULT_BASE_URL else custom
    }

    // Both keys are written in one edit, so readers see the token and user change together.
    suspend fun saveAuth(token: String, user: User) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_USER] = gson.toJson(user)
        }
    }

    suspend fun saveBaseUrl(url: String) {
        // Normalize so the stored URL always ends with "/api/"
        var formattedUrl = url.trim()
        if (!formattedUrl.endsWith("/")) {
            formattedUrl += "/"
        }
        if (!formattedUrl.endsWith("/api/")) {
             formattedUrl += "api/"
        }
        context.dataStore.edit { prefs ->
            prefs[KEY_BASE_URL] = formattedUrl
        }
    }

    suspend fun getToken(): String? {
        // Takes only the first emitted snapshot and does not keep observing.
        return context.dataStore.data.firstOrNull()?.get(KEY_TOKEN)
    }

    suspend fun getUser(): User? {
        val json = context.dataStore.data.firstOrNull()?.get(KEY_USER) ?: return null
        return try {
            gson.fromJson(json, User::class.java)
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getBaseUrl(): String {
        val custom = context.dataStore.data.firstOrNull()?.get(KEY_BASE_URL)
        return if (custom.isNullOrBlank()) {
            DEFAULT_BASE_URL
        } else {
            custom
        }
    }

    // The base URL is left in place, so a custom server setting survives logout.
    suspend fun clearSession() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_USER)
        }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://workspace.example/api/"
        val KEY_TOKEN = stringPreferencesKey("auth_token")
        val KEY_USER = stringPreferencesKey("user_data")
        val KEY_BASE_URL = stringPreferencesKey("base_url")
    }
}
