package com.syvanex.scanner

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import java.util.Locale

/**
 * Lightweight, no-GPS "are we in the right country?" check.
 *
 * Uses carrier/network country codes first, falling back to the device locale.
 */
object LocationUtils {

    @JvmField
    val TAG: String = LocationUtils::class.java.simpleName

    /**
     * Best-effort ISO 3166-1 alpha-2 country code for the device, or null if unknown.
     * Order: SIM country -> network (operator) country -> default Locale country.
     */
    fun getEstimatedCountry(context: Context): String? {
        // A missing TelephonyManager skips both carrier checks and falls through to the locale.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        // 1. SIM card country
        tm?.simCountryIso?.takeIf { it.isNotBlank() }?.let {
            Log.d(TAG, "Country from SIM: $it")
            // Codes are uppercased so they compare against the uppercased allowlist in isInRegion.
            return it.uppercase()
        }

        // 2. Current network country
        tm?.networkCountryIso?.takeIf { it.isNotBlank() }?.let {
            Log.d(TAG, "Country from network: $it")
            return it.uppercase()
        }

        // 3. Fallback: default locale region
        val localeCountry = Locale.getDefault().country
        // Locale country can be empty when the default locale has no region.
        if (!localeCountry.isNullOrBlank()) {
            Log.d(TAG, "Country from locale (fallback): $localeCountry")
            return localeCountry.uppercase()
        }

        Log.w(TAG, "No country signal available")
        return null
    }

    /**
     * True if the device appears to be in one of the given ISO country codes (e.g. ["US"]).
     * Returns true when the allowlist is empty or the country cannot be determined.
     */
    fun isInRegion(context: Context, allowlist: List<String>): Boolean {
        // Fails open: an empty allowlist or an unknown country both allow the device.
        if (allowlist.isEmpty()) return true
        val country = getEstimatedCountry(context) ?: return true
        val normalized = allowlist.map { it.trim().uppercase() }
        return country in normalized
    }

    /** Convenience overload taking a comma-separated config value. */
    fun isInRegion(context: Context, allowlistCsv: String): Boolean {
        // Blank entries are dropped, so an empty or all-comma value allows every country.
        val codes = allowlistCsv.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return isInRegion(context, codes)
    }
}
