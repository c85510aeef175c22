/*
 * Persists retailer OAuth tokens with absolute expiry times, a store location id, and remotely
 * fetched credentials with their save time, all in one SharedPreferences store reached through
 * getPrefs. Token validity and credential freshness are judged by comparing stored epoch
 * milliseconds against the current clock, and every string getter returns an empty string when
 * nothing is stored.
 */
package com.syvanex.scanner

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.annotation.VisibleForTesting

object PreferencesTracker {
    @JvmField
    var TAG: String = PreferencesTracker::class.java.simpleName

    /**
     * When non-null, this replaces the default preferences for every accessor via getPrefs, so
     * tests can inject their own store.
     */
    @JvmField
    @VisibleForTesting
    var sharedPreferences: SharedPreferences? = null

    const val SHARED_PREFERENCES_EBAY_OAUTH_TOKEN_KEY = "ebayToken"
    const val SHARED_PREFERENCES_EBAY_OAUTH_TOKEN_EXP_KEY = "ebayTokenExpiration"
    const val SHARED_PREFERENCES_KROGER_OAUTH_TOKEN_KEY = "krogerToken"
    const val SHARED_PREFERENCES_KROGER_OAUTH_TOKEN_EXP_KEY = "krogerTokenExpiration"
    const val SHARED_PREFERENCES_KROGER_LOCATION_ID_KEY = "krogerLocationId"

    fun isEbayOauthTokenValid(context: Context): Boolean {
        // Treats the token as expired five minutes (300,000 ms) early, and with no saved expiry
        // the default 0 makes this false; for example, an expiry at now plus 4 minutes already
        // reports invalid.
        return getPrefs(context).getLong(SHARED_PREFERENCES_EBAY_OAUTH_TOKEN_EXP_KEY, 0) - 300_000 > System.currentTimeMillis()
    }

    fun saveEbayOauthToken(context: Context, token: EbayOauthToken) {
        getPrefs(context).edit().putString(SHARED_PREFERENCES_EBAY_OAUTH_TOKEN_KEY, token.accessToken).apply()
        // expiresIn is in seconds and is turned into an absolute epoch time in milliseconds, so
        // expiresIn 3600 stores now plus 3,600,000.
        val expiration = System.currentTimeMillis() + token.expiresIn * 1000
        getPrefs(context).edit().putLong(SHARED_PREFERENCES_EBAY_OAUTH_TOKEN_EXP_KEY, expiration).apply()
    }

    fun getEbayOauthToken(context: Context): String {
        return getPrefs(context).getString(SHARED_PREFERENCES_EBAY_OAUTH_TOKEN_KEY, "") ?: ""
    }

    fun isKrogerOauthTokenValid(context: Context): Boolean {
        return getPrefs(context).getLong(SHARED_PREFERENCES_KROGER_OAUTH_TOKEN_EXP_KEY, 0) - 300_000 > System.currentTimeMillis()
    }

    fun saveKrogerOauthToken(context: Context, token: KrogerOauthToken) {
        getPrefs(context).edit().putString(SHARED_PREFERENCES_KROGER_OAUTH_TOKEN_KEY, token.accessToken).apply()
        // Same seconds-to-milliseconds rule as saveEbayOauthToken.
        val expiration = System.currentTimeMillis() + token.expiresIn * 1000
        getPrefs(context).edit().putLong(SHARED_PREFERENCES_KROGER_OAUTH_TOKEN_EXP_KEY, expiration).apply()
    }

    fun getKrogerOauthToken(context: Context): String {
        return getPrefs(context).getString(SHARED_PREFERENCES_KROGER_OAUTH_TOKEN_KEY, "") ?: ""
    }

    fun saveKrogerLocationId(context: Context, locationId: String) {
        getPrefs(context).edit().putString(SHARED_PREFERENCES_KROGER_LOCATION_ID_KEY, locationId).apply()
    }

    fun getKrogerLocationId(context: Context): String {
        return getPrefs(context).getString(SHARED_PREFERENCES_KROGER_LOCATION_ID_KEY, "") ?: ""
    }

    // Amazon credentials fetched from the remote config JSON, cached with a maximum age.
    const val SHARED_PREFERENCES_AMAZON_ACCESS_KEY_ID_KEY = "amznAccessKeyId"
    const val SHARED_PREFERENCES_AMAZON_SECRET_KEY_KEY = "amznSecretKey"
    const val SHARED_PREFERENCES_REMOTE_SECRETS_SAVED_AT_KEY = "remoteSecretsSavedAt"
    const val REMOTE_SECRETS_MAX_AGE_MS = 86_400_000L

    fun hasRemoteSecrets(context: Context): Boolean {
        // True only when both credentials are stored and non-blank; it says nothing about their
        // age.
        return getAmazonAccessKeyId(context).isNotBlank() && getAmazonSecretKey(context).isNotBlank()
    }

    fun areRemoteSecretsFresh(context: Context): Boolean {
        val savedAtMs = getPrefs(context).getLong(SHARED_PREFERENCES_REMOTE_SECRETS_SAVED_AT_KEY, 0)
        // A missing save time reads as 0, so absent credentials are never fresh; credentials saved
        // at time t stay fresh until t plus 86,400,000 ms.
        return savedAtMs + REMOTE_SECRETS_MAX_AGE_MS > System.currentTimeMillis()
    }

    fun saveRemoteSecrets(context: Context, secrets: RemoteSecretsPayload) {
        // One editor writes both credentials and the save time, so they are applied together and
        // the freshness clock restarts on each save.
        getPrefs(context).edit()
            .putString(SHARED_PREFERENCES_AMAZON_ACCESS_KEY_ID_KEY, secrets.amazonAccessKeyId)
            .putString(SHARED_PREFERENCES_AMAZON_SECRET_KEY_KEY, secrets.amazonSecretKey)
            .putLong(SHARED_PREFERENCES_REMOTE_SECRETS_SAVED_AT_KEY, System.currentTimeMillis())
            .apply()
    }

    fun getAmazonAccessKeyId(context: Context): String {
        return getPrefs(context).getString(SHARED_PREFERENCES_AMAZON_ACCESS_KEY_ID_KEY, "") ?: ""
    }

    fun getAmazonSecretKey(context: Context): String {
        return getPrefs(context).getString(SHARED_PREFERENCES_AMAZON_SECRET_KEY_KEY, "") ?: ""
    }

    fun getPrefs(context: Context): SharedPreferences {
        return sharedPreferences ?: PreferenceManager.getDefaultSharedPreferences(context)
    }
}
