/*
 * Wraps Firebase Remote Config as one process-wide instance and exposes a typed getter for each
 * configured key. Every getter goes through getConfig, so whichever getter runs first loads the
 * bundled defaults and starts a single background fetch. Later calls only return the shared
 * instance. Fetched values become visible only after a successful fetch has been activated, so
 * reads before that return the defaults or earlier activated values.
 */
package com.syvanex.scanner

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.TimeUnit

object FirebaseHelper {
    @JvmField
    var isInitialized = false

    /**
     * Remote Config keys; each must match an entry in the defaults resource or the server
     * template, otherwise getString yields an empty string and getBoolean yields false.
     */
    const val REMOTE_CONFIG_AMZN_ASSOCIATE_TAG_ID = "amzn_associate_tag"
    const val REMOTE_CONFIG_AMZN_ASSOCIATE_TAG_FOR_FALLBACK_ID = "amzn_associate_tag_for_fallback"
    const val REMOTE_CONFIG_AMZN_ACCESS_KEY_ID = "amzn_access_key_id"
    const val REMOTE_CONFIG_AMZN_SECRET_KEY_ID = "amzn_secret_key"
    const val REMOTE_CONFIG_SHOW_GOOGLE_SEARCH_CARD_ID = "show_goog_search_card"
    const val REMOTE_CONFIG_SHOW_EBAY_CARD_ID = "show_ebay_card"
    const val REMOTE_CONFIG_EBAY_CLIENT_ID = "ebay_app_id"
    const val REMOTE_CONFIG_EBAY_CLIENT_SECRET = "c"
    const val REMOTE_CONFIG_SHOW_AMZN_TEXT_ID = "show_amzn_text"
    const val REMOTE_CONFIG_SHOW_REMOVE_ADS_BUTTON_ID = "show_remove_ads_button"
    const val REMOTE_CONFIG_WALMART_PUBLISHER_ID = "walmart_publisher_id"
    const val REMOTE_CONFIG_WALMART_API_KEY_ID = "walmart_api_key"
    const val REMOTE_CONFIG_COUPON_LINK_TEXT = "couponLinkText"
    const val REMOTE_CONFIG_COUPON_LINK_URL = "couponLinkUrl"

    fun getConfig(context: Context): FirebaseRemoteConfig {
        FirebaseApp.initializeApp(context)
        val config = FirebaseRemoteConfig.getInstance()
        if (!isInitialized) {
            // The flag is set before the fetch is issued, so later calls in this process do not
            // fetch again, even if this fetch fails.
            isInitialized = true
            config.setDefaults(R.xml.remote_config_defaults)
            // Cache expiration of one day (86400 seconds): a fetch within a day of the last
            // successful one is served from the local cache.
            config.fetch(TimeUnit.DAYS.toSeconds(1))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Activation makes the fetched values visible to getString and getBoolean;
                        // until then they stay pending.
                        config.activate()
                    }
                }
        }
        return config
    }

    fun getAmazonAssociateId(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_AMZN_ASSOCIATE_TAG_ID)
    }

    fun getAmazonAssociateTagForFallback(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_AMZN_ASSOCIATE_TAG_FOR_FALLBACK_ID)
    }

    fun getAmazonAccessKeyId(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_AMZN_ACCESS_KEY_ID)
    }

    fun getAmazonSecretKey(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_AMZN_SECRET_KEY_ID)
    }

    fun getShouldShowGoogleSearchCard(context: Context): Boolean {
        return getConfig(context).getBoolean(REMOTE_CONFIG_SHOW_GOOGLE_SEARCH_CARD_ID)
    }

    fun getShouldShowEbayCard(context: Context): Boolean {
        return getConfig(context).getBoolean(REMOTE_CONFIG_SHOW_EBAY_CARD_ID)
    }

    fun getEbayClientId(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_EBAY_CLIENT_ID)
    }

    fun getEbayClientSecret(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_EBAY_CLIENT_SECRET)
    }

    fun getShouldShowAmazonLegalese(context: Context): Boolean {
        return getConfig(context).getBoolean(REMOTE_CONFIG_SHOW_AMZN_TEXT_ID)
    }

    fun getShouldShowRemoveAdsButton(context: Context): Boolean {
        return getConfig(context).getBoolean(REMOTE_CONFIG_SHOW_REMOVE_ADS_BUTTON_ID)
    }

    fun getWalmartImpactRadiusPublisherId(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_WALMART_PUBLISHER_ID)
    }

    fun getWalmartApiKey(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_WALMART_API_KEY_ID)
    }

    fun getCouponLinkText(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_COUPON_LINK_TEXT)
    }

    fun getCouponLinkUrl(context: Context): String {
        return getConfig(context).getString(REMOTE_CONFIG_COUPON_LINK_URL)
    }
}
