/*
 * Turns a barcode scan into a price comparison across several stores, on top of the camera capture
 * activity it extends. startSearch checks connectivity, then asks the RequestFragment to run one
 * lookup per store. Each lookup shows its card with a progress bar. The fragment reports back
 * through the per-store on…Completed callbacks, which fill or relabel the card, store a share link
 * and record the product name in history. clearSearchResults and resetStatusView put every card,
 * link and button back to the hidden, empty state. shareIntent later reads whatever the cards
 * currently show.
 */
package com.syvanex.scanner

import android.app.Activity
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.zxing.client.android.CaptureActivity
import com.google.zxing.client.android.LocaleManager
import com.google.zxing.client.android.PreferencesActivity
import com.google.zxing.client.android.history.HistoryActivity
import com.pellafen.shared.AdsActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder

/**
 * Acts as the RequestListener for the RequestFragment it hosts, so every lookup result lands in
 * one of the on…Completed overrides below.
 */
class MainActivity : CaptureActivity(), RequestFragment.RequestListener {
    /**
     * Copied once in onCreate from the StartupActivity launch extra, and false when the extra is
     * absent.
     */
    var mHasCameraPermission = false

    // Amazon views
    lateinit var mAmazonCardView: CardView
    /**
     * Besides showing the name, this text is the first one shareIntent checks, and any non-empty
     * value counts, including the tap-to-search label.
     */
    lateinit var mAmazonProductName: TextView
    lateinit var mAmazonPrice: TextView
    lateinit var mAmazonImageView: ImageView
    /**
     * Cleared and hidden with the rest of the Amazon card; no code in this class makes it visible.
     */
    lateinit var mAmazonOutOfStockImageView: ImageView
    lateinit var mAmazonOutOfStockTextView: TextView
    lateinit var mAmazonProgressBar: ProgressBar

    // Walmart views
    lateinit var mWalmartCardView: CardView
    lateinit var mWalmartProductName: TextView
    lateinit var mWalmartPrice: TextView
    lateinit var mWalmartImageView: ImageView
    lateinit var mWalmartOutOfStockImageView: ImageView
    lateinit var mWalmartOutOfStockTextView: TextView
    lateinit var mWalmartProgressBar: ProgressBar

    // eBay views
    lateinit var mEbayCardView: CardView
    lateinit var mEbayProductName: TextView
    lateinit var mEbayPrice: TextView
    lateinit var mEbayImageView: ImageView
    lateinit var mEbayOutOfStockImageView: ImageView
    lateinit var mEbayOutOfStockTextView: TextView
    lateinit var mEbayProgressBar: ProgressBar

    // Target views
    lateinit var mTargetCardView: CardView
    lateinit var mTargetProductName: TextView
    lateinit var mTargetPrice: TextView
    lateinit var mTargetImageView: ImageView
    lateinit var mTargetOutOfStockImageView: ImageView
    lateinit var mTargetOutOfStockTextView: TextView
    lateinit var mTargetProgressBar: ProgressBar

    // Kroger views
    lateinit var mKrogerCardView: CardView
    lateinit var mKrogerProductName: TextView
    lateinit var mKrogerPrice: TextView
    lateinit var mKrogerImageView: ImageView
    /**
     * Kroger has no out-of-stock views, so clearKrogerSearchResults resets only the name, price,
     * image and card.
     */
    lateinit var mKrogerProgressBar: ProgressBar

    /**
     * Shown by startSearch whenever there is connectivity; tapping it runs webSearch on the
     * scanned id.
     */
    lateinit var mGoogleCardView: CardView
    lateinit var mRemoveAdsButton: Button
    lateinit var mShareButton: ImageButton

    /**
     * An empty string means no link. Each link is set from productUrl on a successful lookup and
     * emptied by clearSearchResults. shareIntent appends only the non-blank ones.
     */
    var mAmazonShareLink = ""
    var mWalmartShareLink = ""
    var mEbayShareLink = ""
    var mTargetShareLink = ""
    var mKrogerShareLink = ""

    /**
     * Found by tag or created in onCreate. The search methods dereference it with !!, so onCreate
     * must have run before any search starts.
     */
    var mRequestFragment: RequestFragment? = null
    /**
     * Stays null until onCreate restores it from a saved state bundle; a bundle without the key
     * gives false.
     */
    var mIsRequestInProgress: Boolean? = null

    /**
     * The views are bound after super.onCreate, so this relies on the layout from setUpView
     * already being in place; findViewById before that would return null into the lateinit fields.
     */
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Portrait is requested here and again in onResume.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // View initialization
        mAmazonCardView = findViewById(R.id.amazonCardView)
        mAmazonProgressBar = findViewById(R.id.amazonProgressBar)
        mAmazonProductName = findViewById(R.id.amazonProductName)
        mAmazonPrice = findViewById(R.id.amazonPrice)
        mAmazonImageView = findViewById(R.id.amazonImageView)
        mAmazonOutOfStockImageView = findViewById(R.id.amazonOutOfStockImageView)
        mAmazonOutOfStockTextView = findViewById(R.id.amazonOutOfStockTextView)

        mWalmartCardView = findViewById(R.id.walmartCardView)
        mWalmartProgressBar = findViewById(R.id.walmartProgressBar)
        mWalmartProductName = findViewById(R.id.walmartProductName)
        mWalmartPrice = findViewById(R.id.walmartPrice)
        mWalmartImageView = findViewById(R.id.walmartImageView)
        mWalmartOutOfStockImageView = findViewById(R.id.walmartOutOfStockImageView)
        mWalmartOutOfStockTextView = findViewById(R.id.walmartOutOfStockTextView)

        mEbayCardView = findViewById(R.id.ebayCardView)
        mEbayProgressBar = findViewById(R.id.ebayProgressBar)
        mEbayProductName = findViewById(R.id.ebayProductName)
        mEbayPrice = findViewById(R.id.ebayPrice)
        mEbayImageView = findViewById(R.id.ebayImageView)
        mEbayOutOfStockImageView = findViewById(R.id.ebayOutOfStockImageView)
        mEbayOutOfStockTextView = findViewById(R.id.ebayOutOfStockTextView)

        mTargetCardView = findViewById(R.id.targetCardView)
        mTargetProgressBar = findViewById(R.id.targetProgressBar)
        mTargetProductName = findViewById(R.id.targetProductName)
        mTargetPrice = findViewById(R.id.targetPrice)
        mTargetImageView = findViewById(R.id.targetImageView)
        mTargetOutOfStockImageView = findViewById(R.id.targetOutOfStockImageView)
        mTargetOutOfStockTextView = findViewById(R.id.targetOutOfStockTextView)

        mKrogerCardView = findViewById(R.id.krogerCardView)
        mKrogerProgressBar = findViewById(R.id.krogerProgressBar)
        mKrogerProductName = findViewById(R.id.krogerProductName)
        mKrogerPrice = findViewById(R.id.krogerPrice)
        mKrogerImageView = findViewById(R.id.krogerImageView)

        mRemoveAdsButton = findViewById(R.id.removeAdsButton)
        mGoogleCardView = findViewById(R.id.googleCardView)

        // Share button
        mShareButton = findViewById(R.id.shareButton)

        // Defaults to false when the activity was started without the StartupActivity extra.
        mHasCameraPermission = intent.getBooleanExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, false)

        // After a configuration change the fragment manager brings back the fragment under
        // REQUEST_FRAGMENT_TAG. Looking it up first reuses that instance instead of adding a
        // second one, and a new fragment is added only when none is found.
        mRequestFragment = supportFragmentManager
            .findFragmentByTag(REQUEST_FRAGMENT_TAG) as RequestFragment?
        if (mRequestFragment == null) {
            mRequestFragment = RequestFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .add(mRequestFragment!!, REQUEST_FRAGMENT_TAG)
                .commit()
        }

        // Restore whether a request was in progress before the activity was recreated.
        if (icicle != null) {
            // The false default covers a bundle that was saved without this key.
            mIsRequestInProgress = icicle.getBoolean(IS_REQUEST_IN_PROGRESS_KEY, false)
        }

        // Debug builds turn advertising off at startup, and showRemoveAdsButton also returns early
        // for them.
        if (isDebugBuild) {
            setAdvertisingDisabled(true)
        }
    }

    /**
     * Supplies the layout to the capture base class; every findViewById in onCreate depends on
     * these ids being in activity_main.
     */
    override fun setUpView() {
        setContentView(R.layout.activity_main)
    }

    /**
     * The orientation and translucent status bar flag are set before super.onResume, so they are
     * already in place when the base class resumes.
     */
    override fun onResume() {
        // Set screen orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        super.onResume()
    }

    /**
     * The intent is rebuilt on every click, so it reflects the cards as they stand at that moment.
     */
    fun onShareButtonClick(view: View) {
        startActivity(shareIntent)
    }

    /**
     * Started for a result with HISTORY_REQUEST_CODE; this class adds no handling for that code in
     * onActivityResult.
     */
    fun onHistoryButtonClick(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setClassName(this, HistoryActivity::class.java.name)
        startActivityForResult(intent, HISTORY_REQUEST_CODE)
    }

    fun onSettingsButtonClick(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setClassName(this, PreferencesActivity::class.java.name)
        startActivityForResult(intent, PreferencesActivity.PREFERENCES_ACTIVITY_REQUEST_CODE)
    }

    fun onAboutButtonClick(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setClassName(this, AboutActivity::class.java.name)
        // The About screen is started with the ads module's request code, so onActivityResult can
        // recognise the return and restart the preview.
        startActivityForResult(intent, AdsActivity.ABOUT_ACTIVITY_REQUEST_CODE)
    }

    /**
     * The base class handles every result first. This override only adds the About and Settings
     * cases.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // When returning from the About screen, ensure the camera preview starts up again.
        if (requestCode == AdsActivity.ABOUT_ACTIVITY_REQUEST_CODE) {
            // A zero delay restarts scanning as soon as the About screen closes.
            restartPreviewAfterDelay(0L)
        }

        // If advertising was disabled from the Settings screen, then hide the ads
        if (requestCode == PreferencesActivity.PREFERENCES_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "Advertising was disabled. Hiding ads...")
            hideAdView()
        }
    }

    /**
     * Restarts the camera preview with no delay.
     */
    fun onClearButtonClick(view: View) {
        restartPreviewAfterDelay(0L)
    }

    /**
     * Extends the base reset so that, along with the status view, all store cards, progress bars
     * and the remove-ads button go back to hidden.
     */
    override fun resetStatusView() {
        super.resetStatusView()
        clearSearchResults()
        mAmazonProgressBar.visibility = View.GONE
        mWalmartProgressBar.visibility = View.GONE
        mEbayProgressBar.visibility = View.GONE
        mTargetProgressBar.visibility = View.GONE
        mKrogerProgressBar.visibility = View.GONE
        mRemoveAdsButton.visibility = View.GONE
    }

    /**
     * The share links are emptied along with the views so that a share after a new scan never
     * carries links from the previous product.
     */
    fun clearSearchResults() {
        clearAmazonSearchResults()
        clearWalmartSearchResults()
        clearEbaySearchResults()
        clearTargetSearchResults()
        clearKrogerSearchResults()
        mGoogleCardView.visibility = View.GONE
        mRemoveAdsButton.visibility = View.GONE
        mShareButton.visibility = View.GONE
        mAmazonShareLink = ""
        mWalmartShareLink = ""
        mEbayShareLink = ""
        mTargetShareLink = ""
        mKrogerShareLink = ""
    }

    /**
     * Hides the card and its image views and empties the text. Click listeners and loaded
     * drawables are left as they are.
     */
    fun clearAmazonSearchResults() {
        mAmazonCardView.visibility = View.GONE
        mAmazonProductName.text = ""
        mAmazonPrice.text = ""
        mAmazonImageView.visibility = View.GONE
        mAmazonOutOfStockImageView.visibility = View.GONE
        mAmazonOutOfStockTextView.visibility = View.GONE
    }

    fun clearWalmartSearchResults() {
        mWalmartCardView.visibility = View.GONE
        mWalmartProductName.text = ""
        mWalmartPrice.text = ""
        mWalmartImageView.visibility = View.GONE
        mWalmartOutOfStockImageView.visibility = View.GONE
        mWalmartOutOfStockTextView.visibility = View.GONE
    }

    fun clearEbaySearchResults() {
        mEbayCardView.visibility = View.GONE
        mEbayProductName.text = ""
        mEbayPrice.text = ""
        mEbayImageView.visibility = View.GONE
        mEbayOutOfStockImageView.visibility = View.GONE
        mEbayOutOfStockTextView.visibility = View.GONE
    }

    fun clearTargetSearchResults() {
        mTargetCardView.visibility = View.GONE
        mTargetProductName.text = ""
        mTargetPrice.text = ""
        mTargetImageView.visibility = View.GONE
        mTargetOutOfStockImageView.visibility = View.GONE
        mTargetOutOfStockTextView.visibility = View.GONE
    }

    fun clearKrogerSearchResults() {
        mKrogerCardView.visibility = View.GONE
        mKrogerProductName.text = ""
        mKrogerPrice.text = ""
        mKrogerImageView.visibility = View.GONE
    }

    /**
     * Tells the ads base class which view in activity_main holds the ad.
     */
    override val adViewResourceId: Int
        get() = R.id.adView

    /**
     * Picks the first loaded image and the first non-empty name in the fixed store order, then
     * joins all non-blank links. Example: the Amazon name is empty, the Walmart name is "Widget",
     * and Walmart and eBay links are set; the message becomes "Widget " followed by "\n\n" plus
     * the Walmart link and "\n\n" plus the eBay link. With no name and no links the message is a
     * single space.
     */
    val shareIntent: Intent
        get() {
            // The check is on the drawable, not on visibility, in the order Amazon, Walmart, eBay,
            // Target, Kroger; with no drawable the share falls back to text only.
            val drawable = when {
                mAmazonImageView.drawable != null -> { mAmazonImageView.drawable }
                mWalmartImageView.drawable != null -> { mWalmartImageView.drawable }
                mEbayImageView.drawable != null -> { mEbayImageView.drawable }
                mTargetImageView.drawable != null -> { mTargetImageView.drawable }
                mKrogerImageView.drawable != null -> { mKrogerImageView.drawable }
                else -> { null }
            }

            val text = when {
                mAmazonProductName.text.isNotEmpty() -> { mAmazonProductName.text }
                mWalmartProductName.text.isNotEmpty() -> { mWalmartProductName.text }
                mEbayProductName.text.isNotEmpty() -> { mEbayProductName.text }
                mTargetProductName.text.isNotEmpty() -> { mTargetProductName.text }
                mKrogerProductName.text.isNotEmpty() -> { mKrogerProductName.text }
                else -> { "" }
            }

            // Links are joined in the same store order, each preceded by a blank line.
            var links = ""
            if (mAmazonShareLink.isNotBlank()) {
                links += "\n\n" + mAmazonShareLink
            }
            if (mWalmartShareLink.isNotBlank()) {
                links += "\n\n" + mWalmartShareLink
            }
            if (mEbayShareLink.isNotBlank()) {
                links += "\n\n" + mEbayShareLink
            }
            if (mTargetShareLink.isNotBlank()) {
                links += "\n\n" + mTargetShareLink
            }
            if (mKrogerShareLink.isNotBlank()) {
                links += "\n\n" + mKrogerShareLink
            }
            return createShareImageIntent(this, "$text $links", drawable)
        }

    /**
     * Writes the drawable as a PNG into a temp file under the cache directory. The file is shared
     * through the FileProvider content URI, with read access granted to every app that can receive
     * the send. When there is no drawable, or writing throws an IOException or SecurityException,
     * the intent stays text/plain with the message only. The send intent is always wrapped in a
     * chooser.
     */
    fun createShareImageIntent(context: Context, message: String, drawable: Drawable?): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_TEXT, message)

        var fileStream: FileOutputStream? = null
        try {
            // mkdir creates only this one level, which is enough because cacheDir itself exists;
            // the result of mkdir is not checked.
            val sharedDirectory = File("${context.cacheDir}${File.separator}shared-images")
            if (!sharedDirectory.exists()) {
                sharedDirectory.mkdir()
            }
            // createTempFile gives each share a unique name, so a new share does not overwrite an
            // image another app may still be reading. The file is created even when there is no
            // drawable to write.
            val imageFile = File.createTempFile("image", ".png", sharedDirectory)
            fileStream = FileOutputStream(imageFile)
            if (drawable != null) {
                // The cast to BitmapDrawable is how the backing bitmap is reached; PNG is
                // lossless, so the quality argument of 100 has no effect.
                val bitmap = (drawable as BitmapDrawable).bitmap
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream)

                // Note that the authority must match what was specified in the manifest provider entry
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", imageFile)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                // Assigning flags replaces any earlier flags on the intent rather than adding to
                // them.
                shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                shareIntent.type = "image/png"

                // Read access is granted explicitly to each package that resolves the send intent,
                // so whichever app the user picks in the chooser can open the content URI.
                val resInfoList = context.packageManager
                    .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else {
                shareIntent.type = "text/plain"
            }
        } catch (e: IOException) {
            // Any EXTRA_STREAM already added stays on the intent, but switching the type to
            // text/plain makes the share text-based.
            Log.e(TAG, "Caught exception when trying to share image")
            shareIntent.type = "text/plain"
        } catch (e: SecurityException) {
            Log.e(TAG, "Caught exception when trying to share image")
            shareIntent.type = "text/plain"
        } finally {
            try {
                // Runs on success and on failure. The null check covers a failure before the
                // stream was opened, and a close error is only logged so that the intent is still
                // returned.
                fileStream?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Failed to close output stream")
            }
        }
        // A null title leaves the chooser's heading to the system.
        return Intent.createChooser(shareIntent, null)
    }

    /**
     * With no connectivity the only effect is a toast, so the cards keep whatever they showed
     * before. The Amazon card gets a fallback tap listener before its lookup starts.
     * clearAmazonSearchResults then empties the label but leaves that listener, so the card stays
     * clickable while the request runs.
     */
    override fun startSearch(productId: String, productIdIsUPC: Boolean) {
        mShareButton.visibility = View.GONE
        if (hasInternetConnectivity()) {
            mAmazonCardView.visibility = View.VISIBLE
            mAmazonProductName.text = getString(R.string.msg_tap_to_search)
            mAmazonCardView.setOnClickListener { doFallbackAmazonSearch(productId) }

            startSearchAmazon(productId, productIdIsUPC)
            startSearchWalmart(productId)
            startSearchEbay(productId, productIdIsUPC)
            // The Target lookup runs only where LocaleManager reports the store as available for
            // the current country, and its card stays hidden otherwise.
            if (LocaleManager.isTargetAvailableInCountry(this)) {
                startSearchTarget(productId)
            }
            // Whether Kroger is queried is decided by the fragment; when it says no, the Kroger
            // card is never shown.
            if (mRequestFragment!!.shouldDoKrogerLookup(this)) {
                startSearchKroger(productId)
            }

            // Tapping the Google card runs a web search for the product.
            mGoogleCardView.visibility = View.VISIBLE
            mGoogleCardView.setOnClickListener { webSearch(productId) }
            // The button and its listener are set on every search, and showRemoveAdsButton decides
            // whether it is actually visible.
            showRemoveAdsButton()
            mRemoveAdsButton.setOnClickListener { removeAds() }
        } else {
            Toast.makeText(this, getString(R.string.msg_no_network_connection), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns false when there is no active network or its capabilities are unknown. It checks
     * only that the network claims internet capability, not that the connection has been
     * validated.
     */
    fun hasInternetConnectivity(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val network = cm!!.activeNetwork ?: return false // Network not available at all
        val nc = cm.getNetworkCapabilities(network) ?: return false

        return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Clears the previous Amazon result, shows the spinner, queues the lookup and shows the card.
     * The result arrives later in onSearchAmazonCompleted.
     */
    fun startSearchAmazon(productId: String, productIdIsUPC: Boolean) {
        clearAmazonSearchResults()
        mAmazonProgressBar.visibility = View.VISIBLE
        mRequestFragment!!.searchAmazon(productId, productIdIsUPC)
        mAmazonCardView.visibility = View.VISIBLE
    }

    fun startSearchWalmart(productId: String) {
        clearWalmartSearchResults()
        mWalmartProgressBar.visibility = View.VISIBLE
        mRequestFragment!!.searchWalmart(productId)
        mWalmartCardView.visibility = View.VISIBLE
    }

    /**
     * productIdIsUPC is accepted to match the Amazon signature but is not passed on to searchEbay.
     */
    fun startSearchEbay(productId: String, productIdIsUPC: Boolean) {
        clearEbaySearchResults()
        mEbayProgressBar.visibility = View.VISIBLE
        mEbayCardView.visibility = View.VISIBLE
        mRequestFragment!!.searchEbay(productId)
    }

    fun startSearchTarget(productId: String) {
        clearTargetSearchResults()
        mTargetProgressBar.visibility = View.VISIBLE
        mTargetCardView.visibility = View.VISIBLE
        mRequestFragment!!.searchTarget(productId)
    }

    /**
     * Unlike the other stores, the Kroger card and its spinner are not shown here. The card
     * appears only if onSearchKrogerCompleted gets a SUCCESS.
     */
    fun startSearchKroger(productId: String) {
        clearKrogerSearchResults()
        mRequestFragment!!.searchKroger(productId)
    }

    /**
     * Every status keeps the card tappable. NOT_FOUND opens the response's searchUrl when it has
     * one and otherwise the fallback search, FAILURE always uses the fallback, and SUCCESS opens
     * the product page. No out-of-stock state is shown for this store.
     */
    override fun onSearchAmazonCompleted(response: ProductLookupResponse) {
        mAmazonProgressBar.visibility = View.GONE
        when (response.status) {
            ProductLookupResponse.Status.NOT_FOUND -> {
                val searchUrl = response.searchUrl
                if (searchUrl != null && searchUrl.isNotEmpty()) {
                    mAmazonProductName.text = getString(R.string.msg_tap_to_search)
                    mAmazonCardView.setOnClickListener { openUrl(searchUrl) }
                } else {
                    mAmazonProductName.text = getString(R.string.msg_tap_to_search)
                    mAmazonCardView.setOnClickListener { doFallbackAmazonSearch(response.productId) }
                }
            }
            ProductLookupResponse.Status.FAILURE -> {
                mAmazonProductName.text = getString(R.string.msg_tap_to_search)
                mAmazonCardView.setOnClickListener { doFallbackAmazonSearch(response.productId) }
            }
            ProductLookupResponse.Status.SUCCESS -> {
                mAmazonProductName.text = response.description
                mAmazonPrice.text = response.formattedPrice
                mAmazonCardView.setOnClickListener { openUrl(response.productUrl) }
                Glide.with(this).load(response.thumbnailImageUrl).into(mAmazonImageView)
                mAmazonImageView.visibility = View.VISIBLE
                mShareButton.visibility = View.VISIBLE
                mAmazonShareLink = response.productUrl
                // Only successful lookups add the product description to the scan history.
                historyManager.addHistoryItemDetails(response.productId, response.description)
            }
        }
    }

    /**
     * NOT_FOUND and FAILURE are handled differently. NOT_FOUND makes a tap open the store's search
     * page in the browser, while FAILURE makes a tap rerun the lookup through startSearchWalmart.
     * The else branch covers SUCCESS and any other status.
     */
    override fun onSearchWalmartCompleted(response: ProductLookupResponse) {
        mWalmartProgressBar.visibility = View.GONE
        when (response.status) {
            ProductLookupResponse.Status.NOT_FOUND -> {
                mWalmartProductName.text = getString(R.string.msg_tap_to_search)
                mWalmartCardView.setOnClickListener { doFallbackWalmartSearch(response.productId) }
            }
            ProductLookupResponse.Status.FAILURE -> {
                mWalmartProductName.text = getString(R.string.msg_tap_to_search)
                mWalmartCardView.setOnClickListener { startSearchWalmart(response.productId) }
            }
            else -> {
                mWalmartProductName.text = response.description
                mWalmartPrice.text = response.formattedPrice
                mWalmartCardView.setOnClickListener { openUrl(response.productUrl) }
                Glide.with(this).load(response.thumbnailImageUrl).into(mWalmartImageView)
                mWalmartImageView.visibility = View.VISIBLE
                mShareButton.visibility = View.VISIBLE
                mWalmartShareLink = response.productUrl

                // Check if product is out of stock
                if (!response.inStock) {
                    mWalmartOutOfStockImageView.visibility = View.VISIBLE
                    mWalmartOutOfStockTextView.visibility = View.VISIBLE
                }
                historyManager.addHistoryItemDetails(response.productId, response.description)
            }
        }
    }

    /**
     * The incoming status is overwritten: a non-empty itemSummaries list means SUCCESS, and an
     * empty list means FAILURE. Any NOT_FOUND sent by the fragment is therefore treated like a
     * failure here.
     */
    override fun onSearchEbayCompleted(response: EbayProductLookupResponse) {
        mEbayProgressBar.visibility = View.GONE
        response.status =
            if (response.itemSummaries.isNotEmpty())
                ProductLookupResponse.Status.SUCCESS
            else
                ProductLookupResponse.Status.FAILURE
        when (response.status) {
            ProductLookupResponse.Status.SUCCESS -> {
                mEbayProductName.text = response.description
                mEbayPrice.text = response.formattedPrice
                mEbayCardView.setOnClickListener { openUrl(response.productUrl) }
                Glide.with(this).load(response.thumbnailImageUrl).into(mEbayImageView)
                mEbayImageView.visibility = View.VISIBLE
                mShareButton.visibility = View.VISIBLE
                mEbayShareLink = response.productUrl

                // History is written only when productId has been initialised on the response, so
                // reading it cannot throw here.
                if (response.isProductIdInitialized) {
                    historyManager.addHistoryItemDetails(response.productId, response.description)
                }
            }
            else -> {
                mEbayProductName.text = getString(R.string.msg_tap_to_search)
                // On a tap, the first item's affiliate URL is opened when present. Otherwise the
                // fallback search runs with the product id, or with an empty query when the
                // response has none.
                mEbayCardView.setOnClickListener {
                    if (response.itemSummaries.firstOrNull()?.itemAffiliateWebUrl.isNullOrEmpty()) {
                        if (response.isProductIdInitialized) {
                            doFallbackEbaySearch(response.productId)
                        } else {
                            doFallbackEbaySearch("")
                        }
                    } else {
                        openUrl(response.itemSummaries.first().itemAffiliateWebUrl)
                    }
                }
            }
        }
    }

    /**
     * Same split as Walmart: NOT_FOUND opens the store search, FAILURE reruns the lookup on tap,
     * and SUCCESS shows the product and its stock state.
     */
    override fun onSearchTargetCompleted(response: ProductLookupResponse) {
        mTargetProgressBar.visibility = View.GONE

        when (response.status) {
            ProductLookupResponse.Status.NOT_FOUND -> {
                mTargetProductName.text = getString(R.string.msg_tap_to_search)
                mTargetCardView.setOnClickListener { doFallbackTargetSearch(response.productId) }
            }
            ProductLookupResponse.Status.FAILURE -> {
                mTargetProductName.text = getString(R.string.msg_tap_to_search)
                mTargetCardView.setOnClickListener { startSearchTarget(response.productId) }
            }
            ProductLookupResponse.Status.SUCCESS -> {
                mTargetProductName.text = response.description
                mTargetPrice.text = response.formattedPrice
                // A successful response may still have a blank productUrl, and then a tap falls
                // back to the store search. The blank URL is also stored as the share link, which
                // shareIntent skips.
                mTargetCardView.setOnClickListener {
                    when {
                        response.productUrl.isNotBlank() -> {
                            openUrl(response.productUrl)
                        }
                        else -> {
                            doFallbackTargetSearch(response.productId)
                        }
                    }
                }
                Glide.with(this).load(response.thumbnailImageUrl).into(mTargetImageView)
                mTargetImageView.visibility = View.VISIBLE
                mShareButton.visibility = View.VISIBLE
                mTargetShareLink = response.productUrl

                // Check if product is out of stock
                if (!response.inStock) {
                    mTargetOutOfStockImageView.visibility = View.VISIBLE
                    mTargetOutOfStockTextView.visibility = View.VISIBLE
                }
                historyManager.addHistoryItemDetails(response.productId, response.description)
            }
        }
    }

    /**
     * Any status other than SUCCESS hides the card, with no fallback search. On success the tap
     * listener and image are set only when their URLs are non-blank, so a product without a URL
     * shows a card that does nothing when tapped.
     */
    override fun onSearchKrogerCompleted(response: KrogerProductLookupResponse) {
        mKrogerProgressBar.visibility = View.GONE
        if (response.status != ProductLookupResponse.Status.SUCCESS) {
            mKrogerCardView.visibility = View.GONE
            return
        }
        mKrogerCardView.visibility = View.VISIBLE
        mKrogerProductName.text = response.description
        mKrogerPrice.text = response.formattedPrice
        val productUrl = response.productUrl
        if (productUrl.isNotBlank()) {
            mKrogerCardView.setOnClickListener { openUrl(productUrl) }
        }
        val thumbnailImageUrl = response.thumbnailImageUrl
        if (thumbnailImageUrl.isNotBlank()) {
            Glide.with(this).load(thumbnailImageUrl).into(mKrogerImageView)
            mKrogerImageView.visibility = View.VISIBLE
        }
        mShareButton.visibility = View.VISIBLE
        mKrogerShareLink = productUrl
        historyManager.addHistoryItemDetails(response.productId, response.description)
    }

    /**
     * The product id is inserted into the query string as is, without URL encoding.
     */
    fun doFallbackAmazonSearch(productId: String) {
        openUrl("https://www.amazon.com/gp/search?id=UTF8&keywords=$productId&tag=AMAZON_ASSOCIATE_TAG")
    }

    fun doFallbackEbaySearch(productId: String) {
        openUrl("https://www.ebay.com/sch/i.html?_nkw=$productId&affiliate.trackingId=EBAY_TRACKING_ID&affiliate.networkId=9")
    }

    /**
     * The product id is appended inside a target URL that is already percent-encoded as the u
     * parameter.
     */
    fun doFallbackWalmartSearch(productId: String) {
        openUrl("https://goto.walmart.com/c/WALMART_AFFILIATE_ID/WALMART_AD_ID/WALMART_CAMPAIGN_ID?veh=aff&sourceid=imp_000011112222333344&u=https%3A%2F%2Fwww.walmart.com%2Fsearch%2F%3Fquery%3D$productId")
    }

    /**
     * Only this fallback URL-encodes the product id.
     */
    fun doFallbackTargetSearch(productId: String) {
        openUrl("https://www.target.com/s?searchTerm=" + URLEncoder.encode(productId, "UTF-8"))
    }

    /**
     * Prefers a device app that handles ACTION_WEB_SEARCH. If none exists, startActivity throws
     * ActivityNotFoundException and the query is opened in the browser instead, on a domain whose
     * ending comes from LocaleManager for the current country.
     */
    fun webSearch(query: String) {
        try {
            // If we can find a Web Search intent handler on the device
            val intent = Intent(Intent.ACTION_WEB_SEARCH)
            intent.putExtra(SearchManager.QUERY, query)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Fall back to the browser
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            openUrl("https://www.google." + LocaleManager.getProductSearchCountryTLD(this) + "/m/products?&q=" + encodedQuery)
        }
    }

    /**
     * Debug builds return without touching the button. The explicit comparisons to false and true
     * mean a null in either ads flag hides the button. The label includes the price only when a
     * non-empty price is known.
     */
    fun showRemoveAdsButton() {
        if (isDebugBuild) {
            return
        }
        if (AdsActivity.mIsAdvertisingDisabled == false && AdsActivity.mIsBillingAvailable == true) {
            val formattedPrice = AdsActivity.adRemovalPrice
            if (formattedPrice != null && formattedPrice.isNotEmpty()) {
                mRemoveAdsButton.text = getString(R.string.upgrade_with_price, formattedPrice)
            } else {
                mRemoveAdsButton.text = getString(R.string.button_label_remove_ads)
            }
            mRemoveAdsButton.visibility = View.VISIBLE
        } else {
            mRemoveAdsButton.visibility = View.GONE
        }
    }

    /**
     * The price can arrive after the button is already visible. The label is updated only in that
     * case, and a hidden button gets its price text from showRemoveAdsButton on the next search.
     */
    override fun onAdRemovalPriceAvailable(price: String) {
        super.onAdRemovalPriceAvailable(price)
        if (mRemoveAdsButton.visibility == View.VISIBLE) {
            mRemoveAdsButton.text = getString(R.string.upgrade_with_price, price)
        }
    }

    /**
     * An empty URL is ignored. FLAG_ACTIVITY_NEW_TASK opens the link in its own task, and a device
     * with no handler for the URI gets a toast instead of a crash.
     */
    fun openUrl(url: String) {
        if (url.length == 0) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, R.string.error_opening_url, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        @JvmField
        var TAG: String = MainActivity::class.java.simpleName
        /**
         * Read in onCreate from the saved state bundle; nothing in this class writes it.
         */
        const val IS_REQUEST_IN_PROGRESS_KEY = "is_request_in_progress"
        /**
         * Must stay the same across activity recreation, because onCreate finds an existing
         * RequestFragment by this tag before creating a new one.
         */
        const val REQUEST_FRAGMENT_TAG = "request_fragment_tag"
    }
}
