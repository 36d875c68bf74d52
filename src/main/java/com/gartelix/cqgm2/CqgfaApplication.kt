/*
 * Sets up the app-wide state once per process start and publishes it through the companion: a
 * stable instance id paired with the device's Android id, the token store in "cqgfa-pref", and the
 * refresh-token vault in a file of its own. The companion fields stay null until onCreate has run.
 */
package com.gartelix.cqgm2

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

class CqgfaApplication : Application() {
    /**
     * androidId is nullable because Settings.Secure.getString returns null when the value is not
     * set.
     */
    class AppState(val appInstanceId: String, val androidId: String?)

    /** The app's "cqgfa-pref" preferences. */
    class Preferences(private val preferences: SharedPreferences) {
        val firebaseToken: String?
            get() = preferences.getString("firebase_token", null)

        fun saveFirebaseToken(token: String) {
            // apply() writes to disk in the background, but the in-memory copy updates at once, so
            // firebaseToken returns the new value right away.
            preferences.edit().putString("firebase_token", token).apply()
        }
    }

    /** Keeps the refresh token in private preferences of its own. */
    class Vault(private val preferences: SharedPreferences) {
        /** The saved token while its expiry, UTC milliseconds, is still ahead. */
        val refreshToken: String?
            get() = if (preferences.getLong("refresh_token_expiration_utc", 0) > System.currentTimeMillis())
                /**
                 * A missing expiry reads as 0, so a token saved with no expiry is never returned.
                 * For example, an expiry of now + 60000 returns the token for a minute, and now -
                 * 1 returns null at once.
                 */
                preferences.getString("refresh_token", null) else null

        fun saveRefreshToken(token: String, tokenExpirationTimeUtc: Long) {
            preferences.edit().putString("refresh_token", token)
                .putLong("refresh_token_expiration_utc", tokenExpirationTimeUtc).apply()
        }

        fun clearRefreshToken() {
            // clear() removes every key in the vault file, the expiry as well as the token.
            preferences.edit().clear().apply()
        }
    }

    companion object {
        var appState: AppState? = null
        var sharedPreferences: Preferences? = null
        var vault: Vault? = null
    }

    override fun onCreate() {
        super.onCreate()
        val preferences = getSharedPreferences("cqgfa-pref", Context.MODE_PRIVATE)
        // The instance id is made on the first start and kept across starts.
        val appInstanceId = preferences.getString("app_instance_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("app_instance_id", it).apply() }
        appState = AppState(appInstanceId, Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        sharedPreferences = Preferences(preferences)
        // The vault lives in its own file, so clearRefreshToken's clear() leaves the instance id
        // and the firebase token in cqgfa-pref untouched.
        vault = Vault(getSharedPreferences("cqgfa-vault", Context.MODE_PRIVATE))
    }
}
