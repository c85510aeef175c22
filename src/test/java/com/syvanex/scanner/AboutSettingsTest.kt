/*
 * Robolectric tests that open the About and Settings screens from MainActivity, check their rows,
 * and follow a remove-ads purchase back to the scanner. Each test runs under StubServerRule, and
 * the BillingClient used here records launched flows and accepts test purchases. Every test waits
 * for the banner ad first, then feeds the child screen's result to MainActivity by hand.
 */
package com.syvanex.scanner

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import com.android.billingclient.api.BillingClient
import com.google.zxing.client.android.PreferencesActivity
import com.pellafen.shared.AdsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AboutSettingsTest {
    @get:Rule
    val stubs = StubServerRule()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, with an explicit intent.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup().get()
        // Waits for the banner ad so every test starts with the ads visible; the purchase tests
        // then expect GONE.
        idleUntil { main.findViewById<View>(R.id.adView).visibility == View.VISIBLE }
    }

    /** Taps the scanner's button and starts the screen that it asked for, with its request. */
    private fun <T : Activity> open(tap: (View) -> Unit, requestCode: Int, screen: Class<T>): Pair<ShadowActivity.IntentForResult, T> {
        tap(main.findViewById(R.id.adView))
        // Takes the started-for-result request off the shadow's queue, so later calls see only
        // later requests.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(requestCode, request.requestCode)
        // The child screen is built with the same intent, so it sees the extras the scanner sent.
        return request to Robolectric.buildActivity(screen, request.intent).setup().get()
    }

    private fun openAbout() = open(main::onAboutButtonClick, AdsActivity.ABOUT_ACTIVITY_REQUEST_CODE, AboutActivity::class.java)

    private fun openSettings() =
        open(main::onSettingsButtonClick, PreferencesActivity.PREFERENCES_ACTIVITY_REQUEST_CODE, PreferencesActivity::class.java)

    private fun adViewVisibility() = main.findViewById<View>(R.id.adView).visibility

    @Test
    fun aboutShowsTheAppAndEachRowSendsItsIntent() {
        val (_, about) = openAbout()
        val root = about.window.decorView
        // The price text comes from billing and appears later, so the test waits for it before
        // checking the rows.
        idleUntil { about.removeAdsTextView.text.toString() == "Remove ads for $2.99" }
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.remove_ads).visibility)
        assertEquals("3.15.6", about.findViewById<TextView>(R.id.versionTextView).text.toString())
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.couponLayout).visibility)

        // Clicks the row with that text and returns the intent it started, taking it off the
        // queue.
        fun tap(text: String): Intent {
            findByText(root, text)!!.performClick()
            return shadowOf(about).nextStartedActivity
        }
        assertTrue(tap("Amazon coupons").dataString!!.startsWith("https://www.amazon.com/coupons"))
        assertEquals(context.getString(R.string.privacy_policy_url), tap("Privacy policy").dataString)
        val share = tap("Share this app")
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The share chooser wraps the real intent, whose text is the store link.
        @Suppress("DEPRECATION")
        assertEquals("https://play.google.com/store/apps/details?id=com.syvanex.scanner",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(tap("Rate this app").dataString!!.startsWith("market://details?id=com.syvanex.scanner&referrer="))
        // Consent was already obtained: Ad settings is offered and still shows the form, opening no screen.
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.adSettingsView).visibility)
        // Peeked, not taken, so the check below can prove that Ad settings started nothing new.
        val lastStarted = shadowOf(about).peekNextStartedActivity()
        findByText(root, "Ad settings")!!.performClick()
        idleUntil { true }
        assertSame(lastStarted, shadowOf(about).peekNextStartedActivity())
        // Ad settings shows a dialog instead of starting a screen.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)

        // Without a store app, the market link falls back to the store's web page.
        val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
        // Registers an activity that handles https views. With checkActivities on, starting an
        // intent that no activity resolves throws, so the market link fails and the screen falls
        // back to the https store page.
        shadowOf(context.packageManager).addActivityIfNotPresent(browser)
        shadowOf(context.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        shadowOf(about.application).checkActivities(true)
        assertTrue(tap("Rate this app").dataString!!.startsWith("https://play.google.com/store/apps/details?id=com.syvanex.scanner&referrer="))

        findByText(root, "Remove ads for $2.99")!!.performClick()
        idleUntil { true }
        // Exactly one flow, for the single product "remove_ads".
        assertEquals(listOf(listOf("remove_ads")), BillingClient.launchedFlows)
    }

    @Test
    fun aPurchaseOnAboutHidesTheScannersAdsOnReturn() {
        val (request, about) = openAbout()
        // Waits until billing is set up before adding the purchase.
        idleUntil { AdsActivity.mIsBillingAvailable == true }
        BillingClient.addPurchaseForTesting("remove_ads")
        // The About screen finishes with RESULT_OK once it learns of the purchase.
        idleUntil { shadowOf(about).resultCode == Activity.RESULT_OK }

        // Delivers the child's result to the scanner by hand, as the scanner would receive it on
        // return.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(View.GONE, adViewVisibility())
    }

    @Test
    fun settingsRemoveAdsStartsTheBillingFlowAndAPurchaseThereHidesTheAds() {
        val (request, settings) = openSettings()
        idleUntil { AdsActivity.adRemovalPrice != null }
        // The settings screen holds exactly one fragment, the preference list.
        val fragment = settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        fragment.findPreference<androidx.preference.Preference>(PreferencesActivity.KEY_REMOVE_ADS)!!.performClick()
        idleUntil { true }
        assertEquals(listOf(listOf("remove_ads")), BillingClient.launchedFlows)
        // 0 is RESULT_CANCELED: starting the billing flow alone sets no result.
        assertEquals(0, shadowOf(settings).resultCode)

        BillingClient.addPurchaseForTesting("remove_ads")
        idleUntil { shadowOf(settings).resultCode == Activity.RESULT_OK }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(View.GONE, adViewVisibility())
    }

    @Test
    fun returningWithoutAPurchaseKeepsTheAds() {
        val (aboutRequest, _) = openAbout()
        // A cancelled result from either screen must leave the banner visible.
        shadowOf(main).receiveResult(aboutRequest.intent, Activity.RESULT_CANCELED, null)
        assertEquals(View.VISIBLE, adViewVisibility())
        val (settingsRequest, _) = openSettings()
        shadowOf(main).receiveResult(settingsRequest.intent, Activity.RESULT_CANCELED, null)
        assertEquals(View.VISIBLE, adViewVisibility())
    }
}
