/*
 * Drives MainActivity under Robolectric to check ad and purchase behaviour. It covers banner
 * visibility, interstitial pacing counted in AdsActivity's static fields, the removal prompt
 * limited to once a day, the billing flow with purchase acknowledgement, and the app-rate
 * thresholds. Most tests start through startMain, which blocks until billing is reported available
 * and a removal price is known, so later checks on price text have it. Time moves with advance,
 * and resumeAgain pauses and resumes to run the resume-time ad logic. AdsActivity keeps its state
 * in static fields, and one test resets two of them to null to mimic a fresh start.
 */
package com.syvanex.scanner

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.pellafen.shared.AdsActivity
import com.pellafen.shared.AppRate
import com.pellafen.shared.PreferenceHelper
import com.pellafen.shared.Time
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Applied as a rule so it wraps every test; no test in this class reads it directly.
     */
    @get:Rule
    val stubs = StubServerRule()

    /**
     * Runs MainActivity through create, start and resume, then waits for both billing fields so
     * callers can rely on the price being set.
     */
    private fun startMain(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup()
        idleUntil { AdsActivity.mIsBillingAvailable == true && AdsActivity.adRemovalPrice != null }
        return controller
    }

    /**
     * Runs the main-looper tasks due within the given seconds, so the pacing windows are crossed
     * without real waiting.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * A pause followed by a resume re-runs the resume-time ad check; the idle afterwards lets
     * whatever it posted run.
     */
    private fun resumeAgain(controller: ActivityController<MainActivity>) {
        controller.pause().resume()
        idleUntil { true }
    }

    /**
     * Null when no dialog was shown, when the latest one is no longer showing, or when it has no
     * message view.
     */
    private fun latestDialogMessage(): String? =
        ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun theBannerShowsAndInterstitialsArePacedThenRemovalIsOffered() {
        val controller = startMain()
        val adView = controller.get().findViewById<View>(R.id.adView)
        // The pacing checks begin only once the banner is visible.
        idleUntil { adView.visibility == View.VISIBLE }

        // None in the first 6 seconds after the first resume.
        resumeAgain(controller)
        assertEquals(0, AdsActivity.mInterstitialCountThisSession)
        // Six seconds after the first resume, the next resume shows the first interstitial, and
        // with it the removal offer priced from startMain's billing fields.
        advance(6)
        resumeAgain(controller)
        assertEquals(1, AdsActivity.mInterstitialCountThisSession)
        assertEquals("Enjoy the app without ads for a one-time $2.99.", latestDialogMessage())
        ShadowDialog.getLatestDialog().dismiss()

        // Then at most one per 15 seconds.
        resumeAgain(controller)
        // Seven seconds is under the 15-second gap, so the count stays at 1; another 9 makes 16
        // and the count reaches 2.
        advance(7)
        resumeAgain(controller)
        assertEquals(1, AdsActivity.mInterstitialCountThisSession)
        advance(9)
        resumeAgain(controller)
        assertEquals(2, AdsActivity.mInterstitialCountThisSession)
    }

    @Test
    fun removalIsOfferedAtMostOnceADay() {
        // A prompt shown 23 hours ago is still inside the one-day window, so the interstitial
        // appears (count 1) but no offer dialog does.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(AdsActivity.UPGRADE_PROMPT_LAST_SHOWN_DATE_PREFERENCE_KEY, System.currentTimeMillis() - 23 * Time.HOUR)
            .commit()
        val controller = startMain()
        advance(6)
        resumeAgain(controller)
        assertEquals(1, AdsActivity.mInterstitialCountThisSession)
        assertNull(latestDialogMessage())
    }

    @Test
    fun removingAdsLaunchesTheBillingFlowAndAPurchaseRemovesThem() {
        val main = startMain().get()
        val button = main.findViewById<Button>(R.id.removeAdsButton)
        // Searching a UPC shows the removal button, whose label carries the price that was loaded.
        main.startSearch("036000291452", true)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals("Remove ads for $2.99", button.text.toString())

        // The click only launches the flow for remove_ads; ads stay on until a purchase arrives.
        button.performClick()
        idleUntil { true }
        assertEquals(listOf(listOf("remove_ads")), BillingClient.launchedFlows)
        assertEquals(false, AdsActivity.mIsAdvertisingDisabled)

        // A purchase added to the billing stub must both turn ads off and be acknowledged before
        // the test goes on.
        val purchase = BillingClient.addPurchaseForTesting("remove_ads")
        idleUntil { AdsActivity.mIsAdvertisingDisabled == true && purchase.isAcknowledged }
        main.startSearch("036000291452", true)
        assertEquals(View.GONE, button.visibility)
        // The preference defaults to true, so reading false proves the purchase was written to
        // storage.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AdsActivity.SHOW_ADS_PREFERENCE_KEY, true))

        // The next start remembers it: no banner, no button.
        AdsActivity.mIsAdvertisingDisabled = null
        // With both static fields null, the next start can only learn that ads are off from what
        // was stored.
        AdsActivity.mIsBillingAvailable = null
        val next = startMain().get()
        assertEquals(true, AdsActivity.mIsAdvertisingDisabled)
        next.startSearch("036000291452", true)
        assertEquals(View.GONE, next.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.GONE, next.findViewById<View>(R.id.removeAdsButton).visibility)
    }

    @Test
    fun onlyPurchasedPurchasesAreAcknowledged() {
        startMain()
        // The pending purchase is added before the purchased one, so once the purchased one is
        // acknowledged the pending one has been passed over.
        val pending = BillingClient.addPurchaseForTesting("remove_ads", Purchase.PurchaseState.PENDING)
        val purchased = BillingClient.addPurchaseForTesting("remove_ads")
        idleUntil { purchased.isAcknowledged }
        assertFalse(pending.isAcknowledged)
    }

    @Test
    fun theReviewFlowIsRequestedAfterFourDaysAndFourLaunches() {
        // Installed four days and an hour ago with three earlier launches; the start below counts
        // as the fourth.
        PreferenceHelper.getPreferences(context).edit()
            .putLong(PreferenceHelper.INSTALL_DATE_KEY, System.currentTimeMillis() - 4 * Time.DAY - Time.HOUR)
            .putInt(PreferenceHelper.LAUNCH_TIMES_KEY, 3)
            .commit()
        startMain()
        // The review request is detected only through the PlayCore log tag.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").any { it.msg.contains("requestInAppReview") })
    }

    @Test
    fun appRateWaitsForBothTheInstallAgeAndTheLaunchCount() {
        // Writes the install age and launch count, then calls monitor, which counts one more
        // launch, so launchesBefore 3 becomes 4.
        fun shouldShow(daysInstalled: Long, launchesBefore: Int): Boolean {
            PreferenceHelper.getPreferences(context).edit()
                .putLong(PreferenceHelper.INSTALL_DATE_KEY, System.currentTimeMillis() - daysInstalled * Time.DAY)
                .putInt(PreferenceHelper.LAUNCH_TIMES_KEY, launchesBefore)
                .commit()
            val appRate = AppRate.with(context).setInstallDays(4).setLaunchTimes(4).setRemindInterval(9)
            appRate.monitor()
            return appRate.shouldShowRateDialog()
        }
        // (3 days, 4 launches) misses the age and (5 days, 3 launches) misses the count, while (4
        // days, 4 launches) meets both, so each minimum is inclusive.
        assertFalse(shouldShow(3, 3))
        assertFalse(shouldShow(5, 2))
        assertTrue(shouldShow(4, 3))

        // With no stored values, monitor records the first launch and stamps the install date with
        // the current time.
        PreferenceHelper.getPreferences(context).edit().clear().commit()
        AppRate.with(context).monitor()
        assertEquals(1, PreferenceHelper.getLaunchTimes(context))
        assertTrue(System.currentTimeMillis() - PreferenceHelper.getInstallDate(context) < Time.MINUTE)
    }
}
