/*
 * Persists three user settings in one Preferences DataStore and exposes them as a Flow of
 * AppSettings. Reads go through settings, which fills in defaults for missing keys or an
 * unreadable file. Writes go through the suspend setters, each a single edit transaction that
 * returns the preferences after the change. Both paths share the companion keys.
 */
package com.garvevex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** The app's one Preferences DataStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * DataStore-backed local settings: first-run flag, notifications toggle and theme mode.
 */
class SettingsRepository(context: Context) {

    // The application context ties the store to the process rather than to a screen that may be
    // destroyed.
    private val store: DataStore<Preferences> = context.applicationContext.dataStore

    /** Live settings snapshot; falls back to empty preferences (defaults) on an I/O error. */
    val settings: Flow<AppSettings> = store.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { prefs ->
            AppSettings(
                onboardingDone = prefs[ONBOARDING_DONE] ?: false,
                notificationsEnabled = prefs[NOTIFICATIONS] ?: true,
                themeMode = prefs[THEME]
                    ?.let { name -> ThemeMode.entries.firstOrNull { it.name == name } ?: ThemeMode.SYSTEM }
                    ?: ThemeMode.SYSTEM,
            )
        }

    // Only ever writes true; nothing here clears the flag.
    suspend fun setOnboardingDone(): Preferences =
        store.edit { it[ONBOARDING_DONE] = true }

    suspend fun setNotificationsEnabled(enabled: Boolean): Preferences =
        store.edit { it[NOTIFICATIONS] = enabled }

    // Stores the enum name, such as "DARK". A stored name that matches no entry reads back as
    // SYSTEM.
    suspend fun setThemeMode(mode: ThemeMode): Preferences =
        store.edit { it[THEME] = mode.name }

    private companion object {
        /**
         * These strings are the names saved on disk, so renaming one leaves earlier values unread.
         */
        val ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        val NOTIFICATIONS = booleanPreferencesKey("notifications_enabled")
        val THEME = stringPreferencesKey("theme_mode")
    }
}
