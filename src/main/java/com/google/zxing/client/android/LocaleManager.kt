package com.google.zxing.client.android

import android.content.Context
import com.syvanex.scanner.LocationUtils

/**
 * Country-dependent choices, made from LocationUtils' estimate of the device's country.
 */
object LocaleManager {

    /**
     * Google's domain endings where they are not plain "com", by ISO country code.
     */
    private val GOOGLE_PRODUCT_SEARCH_TLDS = mapOf(
        "AU" to "com.au",
        "BR" to "com.br",
        "CA" to "ca",
        "DE" to "de",
        "ES" to "es",
        "FR" to "fr",
        "GB" to "co.uk",
        "IN" to "co.in",
        "IT" to "it",
        "JP" to "co.jp",
        "MX" to "com.mx",
        "NL" to "nl"
    )

    fun getProductSearchCountryTLD(context: Context): String =
        GOOGLE_PRODUCT_SEARCH_TLDS[LocationUtils.getEstimatedCountry(context)] ?: "com"

    /**
     * Target sells in the US only.
     */
    fun isTargetAvailableInCountry(context: Context): Boolean = LocationUtils.isInRegion(context, listOf("US"))
}
