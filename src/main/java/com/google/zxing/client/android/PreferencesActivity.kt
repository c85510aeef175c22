/*
 * Hosts the preference list in a fragment that fills the content area, and sends clicks on the
 * remove-ads row to the activity's removeAds.
 */
package com.google.zxing.client.android

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pellafen.shared.AdmobAdsActivity
import com.syvanex.scanner.R

/**
 * The Settings screen. Removing ads there finishes with RESULT_OK once the purchase is known
 * (AdsActivity.setAdvertisingDisabled), and the scanner hides its ads.
 */
class PreferencesActivity : AdmobAdsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After re-creation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PreferencesFragment())
                .commit()
        }
    }

    class PreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            findPreference<Preference>(KEY_REMOVE_ADS)?.setOnPreferenceClickListener {
                (requireActivity() as PreferencesActivity).removeAds()
                true
            }
        }
    }

    companion object {
        /**
         * The scanner starts this screen with this code and matches the result against it.
         */
        const val PREFERENCES_ACTIVITY_REQUEST_CODE = 0x0100
        const val KEY_REMOVE_ADS = "preferences_remove_ads"
    }
}
