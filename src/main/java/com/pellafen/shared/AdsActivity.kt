/*
 * Decides whether ads appear by combining a stored show-ads preference, billing results and
 * user-messaging consent before any banner or interstitial is loaded. onCreate restores the
 * ad-disabled and billing flags from the saved state or preferences and fetches the billing
 * helper. Billing callbacks such as setAdvertisingDisabled then update those flags and, when ads
 * are allowed, run the consent update, which leads to startShowingAds and on to the subclass's
 * banner loading or SDK initialization. Interstitials are held back by two flags that one-shot
 * timers flip: a start delay after resume and a pause after each shown ad. All these flags live in
 * the companion object, so every subclass instance in the process shares them and they outlive
 * activity recreation.
 */
package com.pellafen.shared

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.Purchase
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.pricecheckscanner.R
import java.util.Date
import java.util.concurrent.TimeUnit

@SuppressLint("Registered")
abstract class AdsActivity : AppCompatActivity(), BillingHelper.BillingListener {

  lateinit var mPrefs: SharedPreferences
  var mConsentInformation: ConsentInformation? = null

  abstract fun maybeLoadInterstitialAd()
  abstract fun showInterstitialAd()
  abstract fun isInterstitialAdLoaded(): Boolean
  /**
   * True only once onCreate has fetched the consent information and it reports a form; false
   * before that.
   */
  val isConsentFormAvailable get() = mConsentInformation != null && mConsentInformation!!.isConsentFormAvailable
  open val isDebugBuild: Boolean get() = false
  abstract fun isAdSdkInitialized(): Boolean
  open fun isUserDriving() = false

  val launchCount: Int
    get() = PreferenceHelper.getLaunchTimes(this)

  /**
   * Counts whole days since the stored install date, truncated toward zero; for example 36 hours
   * elapsed gives 129600000 / 86400000 = 1.
   */
  val daysSinceInstall: Int
    get() {
      val installDate = PreferenceHelper.getInstallDate(this)
      val currentDate = Date()
      return ((currentDate.time - installDate) / TimeUnit.DAYS.toMillis(1)).toInt()
    }

  open val productIdList: List<String>
    get() = listOf(getString(R.string.disable_ads_sku_id))

  /**
   * Zero means there is no such view; startShowingAds checks the anchored adaptive banner id first
   * and falls back to this id only when that one is zero.
   */
  @get:IdRes
  open val adViewResourceId: Int
    get() = 0

  @get:StringRes
  open val anchoredAdaptiveBannerAdUnitStringResId: Int
    get() = R.string.admob_ad_unit_id_banner_ad

  @get:IdRes
  open val anchoredAdaptiveBannerAdViewResourceId: Int
    get() = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    mConsentInformation = UserMessagingPlatform.getConsentInformation(this)
    mPrefs = PreferenceManager.getDefaultSharedPreferences(this)
    // The price is kept in the companion, so it is read from preferences only while it is still
    // null; onAdRemovalPriceAvailable updates both places together.
    if (adRemovalPrice == null) {
      adRemovalPrice = mPrefs.getString(AD_REMOVAL_PRICE_PREFERENCE_KEY, null)
    }

    // On a fresh start the disabled flag comes from the stored preference, which defaults to
    // showing ads; after recreation it comes from the bundle. In both cases a value already held
    // in the companion is kept.
    if (savedInstanceState == null) {
      val showAdsPreference = mPrefs.getBoolean(SHOW_ADS_PREFERENCE_KEY, true)
      if (mIsAdvertisingDisabled == null) {
        mIsAdvertisingDisabled = !showAdsPreference
      }
    } else {
      if (mIsBillingAvailable == null) {
        // getBoolean yields false when the key is absent, which is the case when
        // onSaveInstanceState ran while this flag was null.
        mIsBillingAvailable = savedInstanceState.getBoolean(IS_BILLING_AVAILABLE_TAG)
      }
      if (mIsAdvertisingDisabled == null) {
        mIsAdvertisingDisabled = savedInstanceState.getBoolean(IS_ADVERTISING_DISABLED_TAG)
      }
    }
    mBillingHelper = BillingHelper.getInstance(this)

    val appRate = AppRate.with(this)
    appRate.setInstallDays(4)
        .setLaunchTimes(4)
        .setRemindInterval(9)
        .monitor()

    // The review flow launches only when the request succeeds; a failed task is dropped without
    // logging.
    if (appRate.shouldShowRateDialog()) {
      val manager = ReviewManagerFactory.create(this)
      val request = manager.requestReviewFlow()
      request.addOnCompleteListener { task ->
        if (task.isSuccessful) {
          val reviewInfo = task.result
          manager.launchReviewFlow(this, reviewInfo)
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()

    // Skipped while the shared helper is null.
    mBillingHelper?.checkAdvertisingDisabled(this)

    // shouldShowAds is false while the disabled flag is still null, so nothing loads until a value
    // is known.
    if (shouldShowAds()) {
      // Until the start flag is set, each resume schedules a timer that sets it 6 seconds later.
      // Interstitials therefore wait at least that long after the first resume on which ads are
      // allowed.
      if (!mShouldBeginShowingInterstitialAds) {
        performAfterDelay(6000L) {
          mShouldBeginShowingInterstitialAds = true
        }
      }
      maybeLoadInterstitialAd()
      maybeShowInterstitialAd()
    }
  }

  fun performAfterDelay(delayMillis: Long, function: () -> Unit) {
    // The interval equals the whole duration and onTick is empty, so the only effect is one call
    // to the function when the timer finishes, delivered on the thread that started it.
    object : CountDownTimer(delayMillis, delayMillis) {
      override fun onTick(millisUntilFinished: Long) {}
      override fun onFinish() {
        function()
      }
    }.start()
  }

  fun maybeShowInterstitialAd() {
    // All conditions must hold. For example, an ad that is already loaded after the start delay is
    // still skipped within 15 seconds of the previous one.
    if (shouldShowAds() &&
        !mShouldWaitBeforeShowingNextInterstitial &&
        mShouldBeginShowingInterstitialAds && isInterstitialAdLoaded() && !isUserDriving()) {
      showInterstitialAd()
      // The cooldown starts right after showing, so a quick resume cannot show a second ad.
      pauseInterstitialAds()
    }
  }

  fun pauseInterstitialAds(delayMillis: Long = 15000L) {
    mShouldWaitBeforeShowingNextInterstitial = true
    performAfterDelay(delayMillis) {
      mShouldWaitBeforeShowingNextInterstitial = false
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Each flag is written only when known; a null flag leaves its key out of the bundle.
    mIsBillingAvailable?.let {
      outState.putBoolean(IS_BILLING_AVAILABLE_TAG, it)
    }
    mIsAdvertisingDisabled?.let {
      outState.putBoolean(IS_ADVERTISING_DISABLED_TAG, it)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when (requestCode) {
      // setAdvertisingDisabled sets RESULT_OK when ads are turned off, so this result hides the
      // banner straight away.
      ABOUT_ACTIVITY_REQUEST_CODE -> {
        if (resultCode == RESULT_OK) {
          Log.d(TAG, "Advertising was disabled. Hiding ads...")
          hideAdView()
        }
      }
    }
  }

  /**
   * Purchases are ignored at this level; subclasses may override.
   */
  override fun handlePurchases(purchases: List<Purchase>?) {}

  override fun setBillingAvailable(isAvailable: Boolean) {
    mIsBillingAvailable = isAvailable
  }

  override fun onAdRemovalPriceAvailable(price: String) {
    adRemovalPrice = price
    mPrefs.edit().putString(AD_REMOVAL_PRICE_PREFERENCE_KEY, price).apply()
  }

  override fun setAdvertisingDisabled(isAdvertisingDisabled: Boolean) {
    mIsAdvertisingDisabled = isAdvertisingDisabled

    // Enabling ads runs the consent flow, which may start the banner. Disabling only marks the
    // result OK for whichever activity started this one for a result.
    if (!isAdvertisingDisabled) {
      updateConsentStatus()

      maybeLoadInterstitialAd()
      // This repeats the start delay from onResume, because ads can become allowed after the
      // activity has already resumed.
      if (!mShouldBeginShowingInterstitialAds) {
        performAfterDelay(6000L) {
          mShouldBeginShowingInterstitialAds = true
        }
      }
    } else {
      setResult(RESULT_OK)
    }

    // Store the advertising preference for next launch.
    mPrefs.edit().putBoolean(SHOW_ADS_PREFERENCE_KEY, !isAdvertisingDisabled).apply()
  }

  fun isItemPurchased(skuId: String, listener: BillingHelper.ItemPurchaseListener) {
    mBillingHelper?.isItemPurchasedAsync(this, skuId, listener)
  }

  /**
   * Null counts as not showing, so ads stay off until a preference, bundle or billing result sets
   * the flag to false.
   */
  fun shouldShowAds() = mIsAdvertisingDisabled == false

  fun startShowingAds() {
    try {
      // If both ids are zero, nothing happens.
      val adViewId = anchoredAdaptiveBannerAdViewResourceId
      val containerId = adViewResourceId
      if (adViewId != 0) {
        startShowingAds(findViewById<View>(adViewId))
      } else if (containerId != 0) {
        startShowingAds(findViewById<View>(containerId))
      }
    } catch (ex: IllegalStateException) {
      // The view is not part of the current layout.
    } catch (ex: NullPointerException) {
      // The view is not part of the current layout.
    }
  }

  open fun startShowingAds(adView: View) {
    // Don't bother initializing and loading the ads SDK if advertising was already disabled.
    if (!shouldShowAds()) {
      hideAdView()
    } else if (isAdSdkInitialized()) {
      loadBannerAd(adView)
    } else {
      initializeAdsSdk(adView)
    }
  }

  abstract fun hideAdView()

  abstract fun showAdView()

  abstract fun loadBannerAd(view: View?)

  abstract fun initializeAdsSdk(view: View?)
  /**
   * If cached consent already allows ads, the banner starts at once. The update is then requested
   * anyway: success leads to the form flow and failure to another banner start, so startShowingAds
   * may run more than once per call.
   */
  fun updateConsentStatus() {
    val params = ConsentRequestParameters.Builder().build()

    if (mConsentInformation != null && mConsentInformation!!.canRequestAds()) {
      startShowingAds()
    }
    mConsentInformation?.requestConsentInfoUpdate(
        this,
        params,
        {
          // With no consent information the status falls back to -1, which decodes as "undefined".
          Log.d(TAG, "consentStatus=" + decodeConsentStatus(mConsentInformation?.consentStatus ?: -1))
          try {
            showConsentForm()
          } catch (ex: WindowManager.BadTokenException) {
            // This can happen if the activity window is not yet fully initialized.
          }
        },
        { e: FormError ->
          Log.e(TAG, "onConsentInfoUpdateFailure(): ${decodeFormError(e)}")
          startShowingAds()
        })
  }

  fun showConsentForm() {
    // This callback runs after the form step whatever its outcome; ads start only if consent now
    // allows requesting them.
    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) {
      if (it != null) {
        Log.e(TAG, "Consent form error: " + decodeFormError(it))
      }
      if (mConsentInformation != null && mConsentInformation!!.canRequestAds()) {
        startShowingAds()
      }
    }
  }

  /**
   * Turns consent status integers into log text; any other value, including the -1 fallback,
   * becomes "undefined".
   */
  fun decodeConsentStatus(status: Int): String = when(status) {
    0 -> "unknown"
    1 -> "not required"
    2 -> "required"
    3 -> "obtained"
    else -> "undefined"
  }

  fun decodeFormError(formError: FormError): String {
    return "error ${formError.errorCode}: ${formError.message}"
  }

  fun startBuy(activity: Activity, skuId: String) =
      mBillingHelper?.startBuy(activity, skuId)

  fun removeAds() = mBillingHelper?.startAdRemovalIap(this)

  /**
   * Takes a View so it can be bound as a layout click handler; the view itself is ignored.
   */
  fun removeAds(view: View) = removeAds()

  /**
   * The caller's function receives the price string; nothing happens when the helper is null.
   */
  fun retrievePrice(skuId: String, function: (String) -> Unit) {
    mBillingHelper?.getIapPrice(object : BillingHelper.PriceListener {
      override fun onPriceReceived(price: String) {
        function(price)
      }
    }, skuId)
  }

  fun retrieveAdRemovalPrice() {}

  fun showAdSettings(view: View) {
    // Errors from the privacy options form are only logged.
    UserMessagingPlatform.showPrivacyOptionsForm(this) {
      if (it != null) Log.e(TAG, "Consent form error: " + decodeFormError(it))
    }
  }

  fun showPrivacyPolicy(view: View) {
    val url = getString(R.string.privacy_policy_url)
    // A missing handler and a security error are both just logged; there is no fallback.
    try {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
      Log.e(TAG, "Caught ActivityNotFoundException when opening privacy policy")
    } catch (e: SecurityException) {
      Log.e(TAG, "Caught SecurityException when opening privacy policy")
    }
  }

  fun shareApp(view: View) {
    // The shared text is the store page address built from this package name.
    val appUrl = "https://play.google.com/store/apps/details?id=" + packageName
    val sendIntent = Intent(Intent.ACTION_SEND)
    sendIntent.type = "text/plain"
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
    sendIntent.putExtra(Intent.EXTRA_TEXT, appUrl)
    try {
      startActivity(Intent.createChooser(sendIntent, getString(R.string.title_share_app)))
    } catch (ex: ActivityNotFoundException) {
      Log.e(TAG, "Caught ActivityNotFoundException when trying to share")
    }
  }

  fun linkToMarket(view: View) {
    linkToMarket(packageName)
  }

  open fun linkToMarket(appPackageName: String) {
    // The referrer is URL-encoded: %3D is '=' and %26 is '&', so it reads
    // utm_source=<source>&utm_medium=about-app-link&anid=admob. Debug builds send "debug" as the
    // source, and other builds send the package name.
    val campaignParameter: String = "&referrer=utm_source%3D" + (if (isDebugBuild) "debug" else packageName) + "%26utm_medium%3Dabout-app-link%26anid%3Dadmob"
    // The market scheme is tried first; if no app handles it, the web page with the same
    // parameters is tried next.
    val marketUri = Uri.parse("market://details?id=$appPackageName$campaignParameter")
    val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
    try {
      startActivity(marketIntent)
    } catch (e: ActivityNotFoundException) {
      val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName$campaignParameter")
      val webIntent = Intent(Intent.ACTION_VIEW, webUri)
      try {
        startActivity(webIntent)
      } catch (ex: ActivityNotFoundException) {
        Log.e(TAG, "Could not launch Google Play app or website")
      }
    }
  }

  companion object {
    private val TAG = AdsActivity::class.java.simpleName
    const val SHOW_ADS_PREFERENCE_KEY = "show_ads_preference_key"
    const val AD_REMOVAL_PRICE_PREFERENCE_KEY = "ad_removal_price"
    const val UPGRADE_PROMPT_LAST_SHOWN_DATE_PREFERENCE_KEY = "upgrade_prompt_last_shown"
    const val ABOUT_ACTIVITY_REQUEST_CODE = 89

    const val IS_BILLING_AVAILABLE_TAG = "is_billing_available_tag"
    const val IS_ADVERTISING_DISABLED_TAG = "is_advertising_disabled_tag"

    /**
     * These fields are static and shared by every AdsActivity subclass in the process, so one
     * activity's billing or ad state is seen by the others.
     */
    @JvmStatic var mIsBillingAvailable: Boolean? = null
    @JvmStatic var mIsAdvertisingDisabled: Boolean? = null
    /**
     * Set while the 15-second pause after a shown interstitial is running.
     */
    @JvmStatic var mShouldWaitBeforeShowingNextInterstitial = false
    /**
     * Stays false until the first 6-second start timer finishes, then stays true for the rest of
     * the process.
     */
    @JvmStatic var mShouldBeginShowingInterstitialAds = false
    @JvmStatic var mInterstitialCountThisSession = 0
    @JvmStatic var adRemovalPrice: String? = null
    @JvmStatic var mBillingHelper: BillingHelper? = null
  }
}
