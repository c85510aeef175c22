/*
 * Shows AdMob banner and interstitial ads for an AdsActivity subclass and offers a paid removal of
 * ads. Initializing the SDK loads the banner in its ready callback, either as a new AdView sized
 * from a laid-out container or as a passed-in view. One interstitial is preloaded into
 * mInterstitialAd, cleared when shown or when it fails, and reloaded after each show. Dismissing
 * it can open the ad-removal dialog, which is throttled by a preference timestamp that
 * offerRemovalOfAds writes. handlePurchases acknowledges completed purchases through the shared
 * billing helper.
 */
package com.pellafen.shared

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.pricecheckscanner.R
import java.util.concurrent.TimeUnit

open class AdmobAdsActivity : AdsActivity() {

    /**
     * Banner view set by loadBannerAd; isAdSdkInitialized reports whether it is set, and the
     * lifecycle overrides forward pause, resume and destroy to it.
     */
    var mBannerAdView: AdView? = null

    /**
     * Preloaded interstitial, or null when none is loaded, after it has shown, or after a load or
     * show failure.
     */
    var mInterstitialAd: InterstitialAd? = null

    /**
     * Milliseconds at which the held interstitial loaded; maybeLoadInterstitialAd reloads once
     * this is over an hour old.
     */
    var mInterstitialAdLoadTime: Long = 0

    /**
     * Guards the layout listener, which stays registered and runs on every layout pass, so the
     * banner is sized and requested only once.
     */
    var mInitialLayoutComplete = false

    /**
     * Adaptive banner size from the container's root view width in dp, falling back to the window
     * or display width while that width is still 0. Example: 1080 px at density 2.625 gives 411.4,
     * truncated to 411 dp.
     */
    val mAnchoredAdaptiveBannerAdSize: AdSize
        get() {

            val density = resources.displayMetrics.density

            // Find the width of the view to use in ad size calculation. Note the view is the root of the
            // current orientation so the width will be accurate.
            var adWidthPixels = findViewById<View>(anchoredAdaptiveBannerAdViewResourceId).rootView.width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0f) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    val windowMetrics = windowManager.currentWindowMetrics
                    adWidthPixels = windowMetrics.bounds.width().toFloat()
                } else {
                    adWidthPixels = resources.displayMetrics.widthPixels.toFloat()
                }
            }

            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * The banner pauses before the activity does and resumes after it, so it follows the
     * activity's state.
     */
    override fun onPause() {
        mBannerAdView?.pause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        mBannerAdView?.resume()
    }

    override fun onDestroy() {
        mBannerAdView?.destroy()

        super.onDestroy()
    }

    /**
     * Banner loading waits for the SDK's completion callback and happens only when a view is
     * given. Muting and the test device configuration are applied straight after the call, without
     * waiting for it to complete.
     */
    override fun initializeAdsSdk(view: View?) {
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this) {
            if (view != null) {
                loadBannerAd(view)
            }
        }

        MobileAds.setAppMuted(true)

        val testDeviceHashedDeviceIds = listOf(
            "B3EEABB8EE11C2BE770B684D95219ECB",
            "36FCE5CA8F36029B483B38C9D1607E47",
            "92C33C590F8B644C231E7639CAB96D61",
            "C165EC971B7D48A7EEB38EF7B79E34CD",
            "1DA100BDE8516D42F1855E7C65299F3B",
            "D654E384DB4EFDE4073633DB09E32B86",
        )
        val configuration =
            RequestConfiguration.Builder().setTestDeviceIds(testDeviceHashedDeviceIds)
                .build()
        MobileAds.setRequestConfiguration(configuration)
    }

    override fun isAdSdkInitialized(): Boolean {
        return mBannerAdView != null
    }

    override fun hideAdView() {
        mBannerAdView?.visibility = View.GONE
    }

    override fun showAdView() {
        mBannerAdView?.visibility = View.VISIBLE
    }

    override fun isInterstitialAdLoaded(): Boolean {
        return mInterstitialAd != null
    }

    /**
     * Loads when no ad is held or the held one is over an hour old; for example, an ad loaded 61
     * minutes ago gives a gap above 3,600,000 ms. The old ad stays usable until the new one
     * arrives and replaces it.
     */
    override fun maybeLoadInterstitialAd() {
        if (mInterstitialAd == null ||
                System.currentTimeMillis() - mInterstitialAdLoadTime > TimeUnit.HOURS.toMillis(1)) {
            // Create the interstitial callback.
            val interstitialFullScreenContentCallback: FullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdClicked() {
                            pauseInterstitialAds(300000L)
                        }

                        // An interstitial shows once, so it is cleared, counted for the session
                        // and followed by a preload; clearing it first lets the reload pass its
                        // null check.
                        override fun onAdShowedFullScreenContent() {
                            mInterstitialAd = null

                            mInterstitialCountThisSession++
                            mShouldBeginShowingInterstitialAds = false

                            // Go ahead and load another interstitial ad.
                            maybeLoadInterstitialAd()
                        }

                        // Skips the removal offer if one was made under 24 hours ago. Otherwise
                        // the offer is made on the session's 1st interstitial and on multiples of
                        // 5, so counts 1, 5 and 10 qualify but 2 and 6 do not.
                        override fun onAdDismissedFullScreenContent() {
                            // Check if the upgrade prompt was shown recently.
                            val lastShown = mPrefs.getLong(UPGRADE_PROMPT_LAST_SHOWN_DATE_PREFERENCE_KEY, 0)
                            if (System.currentTimeMillis() - lastShown < TimeUnit.HOURS.toMillis(24)) {
                                return
                            }

                            // Offer removal of ads after the first interstitial ad during each session, and after every 5
                            // interstitial ads during each session.
                            if (mInterstitialCountThisSession == 1 ||
                                    mInterstitialCountThisSession % 5 == 0
                            ) {
                                offerRemovalOfAds()
                            }
                        }

                        // Drops the ad without reloading; a new one waits for the next
                        // maybeLoadInterstitialAd call.
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Log.e(
                                "AdmobAdsActivity",
                                "Interstitial ad failed to show: " + adError.message
                            )

                            mInterstitialAd = null
                        }
                    }

            // Create the interstitial ad load callback.
            val interstitialLoadCallback: InterstitialAdLoadCallback =
                    object : InterstitialAdLoadCallback() {
                        // Records the load time for the one-hour expiry and attaches the callback
                        // that tracks show, dismiss and failure events.
                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            mInterstitialAd = interstitialAd
                            mInterstitialAdLoadTime = System.currentTimeMillis()

                            // Set the ad callback.
                            mInterstitialAd?.fullScreenContentCallback = interstitialFullScreenContentCallback
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            super.onAdFailedToLoad(adError)

                            Log.i(
                                "AdmobAdsActivity",
                                "Interstitial ad failed to load: " + adError.message
                            )

                            mInterstitialAd = null
                        }
                    }

            // Exceptions and out-of-memory errors thrown synchronously by the load are logged and
            // leave no ad held.
            try {
                // Load the interstitial ad.
                InterstitialAd.load(
                    this,
                    getString(R.string.admob_ad_unit_id_interstitial_ad),
                    adRequest,
                    interstitialLoadCallback,
                )
            } catch (re: RuntimeException) {
                Log.i("AdmobAdsActivity", "Caught RuntimeException trying to load ad")

                mInterstitialAd = null
            } catch (oome: OutOfMemoryError) {
                Log.i("AdmobAdsActivity", "Caught OutOfMemoryError trying to load ad")

                mInterstitialAd = null
            }

        }
    }

    /**
     * Does nothing when the overridable condition fails or no ad is loaded.
     */
    override fun showInterstitialAd() {
        if (isMeetConditionsToShowInterstitialAd) {
            mInterstitialAd?.show(this)
        }
    }

    fun showInterstitialAdUnrestricted() {
        mInterstitialAd?.show(this)
    }

    /**
     * Writes the prompt time first, so the 24-hour dismissal check counts this offer even before a
     * price arrives. A cached price is reused. Otherwise the price is fetched for the disable-ads
     * SKU, an empty result is stored as null, and the dialog shows either way.
     */
    open fun offerRemovalOfAds() {
        // Save the last shown date.
        mPrefs.edit().putLong(UPGRADE_PROMPT_LAST_SHOWN_DATE_PREFERENCE_KEY, System.currentTimeMillis())
            .apply()

        if (AdsActivity.adRemovalPrice.isNullOrEmpty()) {
            retrievePrice(getString(R.string.disable_ads_sku_id)) { price: String ->
                AdsActivity.adRemovalPrice = if (price.isEmpty()) null else price

                showAdRemovalDialog()
            }
        } else {
            showAdRemovalDialog()
        }
    }

    /**
     * Uses the texts that include the price only when a price is cached; confirming calls
     * removeAds, and cancel just closes the dialog.
     */
    fun showAdRemovalDialog() {
        val promptMessage = if (AdsActivity.adRemovalPrice.isNullOrEmpty())
            getString(R.string.remove_ads_prompt_message_without_price)
        else
            getString(R.string.remove_ads_prompt_message_with_price, AdsActivity.adRemovalPrice)

        val upgradeButtonLabel = if (AdsActivity.adRemovalPrice.isNullOrEmpty())
            getString(R.string.upgrade)
        else
            getString(R.string.upgrade_with_price, AdsActivity.adRemovalPrice)

        val builder = AlertDialog.Builder(this@AdmobAdsActivity)
        builder.setTitle(R.string.remove_ads)
        builder.setMessage(promptMessage)
        builder.setPositiveButton(
            upgradeButtonLabel
        ) { _: DialogInterface?, _: Int -> this@AdmobAdsActivity.removeAds() }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    /**
     * A non-zero container ID means a new AdView is added to that FrameLayout, then sized and
     * loaded on the first layout pass, and the passed view is ignored. Otherwise the passed view
     * is loaded at once. Either way the banner is shown on load only while shouldShowAds holds.
     */
    override fun loadBannerAd(view: View?) {
        val anchoredAdaptiveBannerAdViewResId = anchoredAdaptiveBannerAdViewResourceId
        if (anchoredAdaptiveBannerAdViewResId != 0) {
            mBannerAdView = AdView(this)
            val root = findViewById<FrameLayout>(anchoredAdaptiveBannerAdViewResId)
            root.addView(mBannerAdView)

            // Create a global layout listener to request the banner ad once the activity layout has
            // been initialized.
            root.viewTreeObserver.addOnGlobalLayoutListener {
                // Only request the banner on the first layout pass.
                if (!mInitialLayoutComplete) {
                    mInitialLayoutComplete = true

                    // Since the banner size depends on the laid-out width, wait until the layout
                    // is done before getting the width.
                    mBannerAdView?.setAdSize(mAnchoredAdaptiveBannerAdSize)

                    // Set the ad unit ID.
                    mBannerAdView?.setAdUnitId(getString(anchoredAdaptiveBannerAdUnitStringResId))
                    mBannerAdView?.loadAd(adRequest)

                    mBannerAdView?.setAdListener(object : AdListener() {
                        override fun onAdLoaded() {
                            // Show the banner ad if the user didn't purchase ads.
                            if (shouldShowAds()) {
                                showAdView()
                            }
                        }
                    })
                }
            }

            return
        }

        // The passed view must be an AdView or null; null leaves no banner to load.
        mBannerAdView = view as AdView?
        mBannerAdView?.loadAd(adRequest)

        mBannerAdView?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                // Show the banner ad if the user didn't purchase ads.
                if (shouldShowAds()) {
                    showAdView()
                }
            }
        })
    }

    /**
     * Acknowledges each purchase that is purchased but not yet acknowledged, whatever its product.
     * Pending or already acknowledged ones are skipped, and a null list or null billing helper
     * does nothing.
     */
    override fun handlePurchases(purchases: List<Purchase>?) {
        if (purchases == null) {
            return
        }

        // Acknowledge the purchased but not yet acknowledged purchases.
        val disableAdsPurchases: MutableList<Purchase> = ArrayList()
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged
            ) {
                disableAdsPurchases.add(purchase)
            }
        }

        for (purchase in disableAdsPurchases) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build()
            AdsActivity.mBillingHelper?.acknowledgePurchase(acknowledgePurchaseParams)
        }
    }

    val adRequest: AdRequest
        get() = AdRequest.Builder().build()

    /**
     * Always true here; subclasses override it to gate showInterstitialAd.
     */
    open val isMeetConditionsToShowInterstitialAd: Boolean
        get() = true

}
