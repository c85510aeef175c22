package com.pellafen.shared

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.pricecheckscanner.R

/**
 * Simplifies calling the billing APIs.
 *
 * Obtain an instance by calling getInstance().
 */
object BillingHelper {
    private val TAG: String = BillingHelper::class.java.simpleName
    private var mCallback: BillingListener? = null
    private var mBillingClient: BillingClient? = null
    private var mProductDetailsList: List<ProductDetails>? = null

    /**
     * Callback for certain billing events like purchase updates.
     */
    interface BillingListener {
        /**
         * Called from the BillingClient purchases-updated listener.
         */
        fun handlePurchases(purchases: List<Purchase>?)

        /**
         * Called with the purchase state of the disable ads IAP, so that the
         * calling activity can make an appropriate UI change.
         */
        fun setAdvertisingDisabled(disabled: Boolean)

        /**
         * Called when billing becomes available or unavailable.
         */
        fun setBillingAvailable(isAvailable: Boolean)

        /**
         * Called when the price of the ad removal product has been retrieved.
         */
        fun onAdRemovalPriceAvailable(price: String)
    }

    /**
     * Returns this object, along with a newly created BillingClient instance if necessary.
     */
    fun getInstance(activity: Activity): BillingHelper {
        // The cast throws ClassCastException unless the activity implements BillingListener. Each
        // call replaces the previous callback, so only the activity that called last receives
        // events.
        mCallback = activity as BillingListener
        // Product details are queried only after a successful connection. A failed setup leaves
        // the cache unset, and showBuyPrompt then refuses to launch.
        connectToBillingService(activity) { queryForInAppProductDetails(activity) }
        return this
    }

    /**
     * Returns a new BillingClient instance.
     */
    private fun getBillingClient(activity: Activity): BillingClient {
        // This runs only while mBillingClient is null, so the listener keeps the activity passed
        // on that first creation.
        return BillingClient.newBuilder(activity)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build())
            .setListener { _: BillingResult, purchases: List<Purchase>? ->
                checkAdvertisingDisabled(activity)
                // Entitlement is re-checked on every update before the purchases are forwarded.
                // The purchases may be null.
                mCallback?.handlePurchases(purchases)
            }
            .build()
    }

    /**
     * Makes an asynchronous call to consume a purchase.
     */
    fun consumePurchase(consumePurchaseParams: ConsumeParams) {
        // This does nothing if no client has been created yet. The consume result is only logged.
        mBillingClient?.consumeAsync(consumePurchaseParams
        ) { _, _ ->
            Log.d(TAG, "ConsumeResponseListener was called.")
        }
    }

    /**
     * Makes an asynchronous call to acknowledge a purchase.
     */
    fun acknowledgePurchase(acknowledgePurchaseParams: AcknowledgePurchaseParams) {
        mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams) {
            Log.d(TAG, "AcknowledgePurchaseResponseListener was called.")
        }
    }

    /**
     * Creates a billing client instance if necessary, and connects to the Google Play
     * billing service. Reconnects if the service is not ready. Calls a callback if
     * initialization is successful.
     *
     * @param callback to be called if connecting to billing service is successful.
     */
    private fun connectToBillingService(activity: Activity, callback: () -> Unit) {
        if (mBillingClient == null) {
            Log.d(TAG, "Creating BillingClient...")
            mBillingClient = getBillingClient(activity)
        }

        // startConnection is only called when the client is not ready. A lost connection leaves
        // isReady false, so the next call here reconnects.
        if (!mBillingClient!!.isReady) {
            Log.d(TAG, "Connecting to Google Play billing service...")
            mBillingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The callback runs only on OK. On any other code, neither the callback nor
                    // setBillingAvailable is called.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Billing is available.")
                        mCallback?.setBillingAvailable(true)

                        // Initialize advertising state based on entitlement.
                        checkAdvertisingDisabled(activity)

                        callback()
                    } else {
                        Log.e(TAG, "Connecting failed: " + billingResult.debugMessage)
                    }
                }

                // Nothing reconnects here. Reconnection waits for the next connectToBillingService
                // call.
                override fun onBillingServiceDisconnected() {
                    Log.e(TAG, "The connection to the billing service was lost.")
                    mCallback?.setBillingAvailable(false)
                }
            })
        } else {
            Log.d(TAG, "Billing already available.")

            // The client is already ready, so the callback runs synchronously on the caller's
            // thread.
            mCallback?.setBillingAvailable(true)
            callback()
        }
    }

    /**
     * Enables or disables advertising based on the id of the ad removal in-app product.
     */
    fun checkAdvertisingDisabled(activity: Activity) {
        // Check if the disable ads IAP has been purchased and update the UI accordingly.
        val productId = activity.getString(R.string.disable_ads_sku_id)
        // isItemPurchasedAsync connects again. When called from setup, the client is already
        // ready, so setBillingAvailable(true) is reported a second time.
        BillingHelper.isItemPurchasedAsync(activity, productId, object : BillingHelper.ItemPurchaseListener {
            override fun onPurchaseResponseReceived(isItemAlreadyPurchased: Boolean) {
                mCallback?.setAdvertisingDisabled(isItemAlreadyPurchased)
            }
        })
    }

    /**
     * Updates existing ProductDetails instances by making an asynchronous call to
     * queryProductDetailsAsync().
     */
    private fun queryForInAppProductDetails(activity: Activity) {
        // Build a list of product details that will be returned from Google Play.
        val genericActivity = activity as AdsActivity
        // The activity must also be an AdsActivity, or this cast throws. The ids it lists are the
        // only products that showBuyPrompt can find later.
        val productIdList = genericActivity.productIdList
        val productList = productIdList.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        mBillingClient?.queryProductDetailsAsync(
            queryProductDetailsParams
        ) { billingResult, queryProductDetailsResult ->
            val productDetailsList = queryProductDetailsResult.productDetailsList
            // The cache is replaced only by a successful, non-empty result. A failure keeps any
            // earlier list.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && productDetailsList.isNotEmpty()
            ) {
                Log.d(TAG, "Successfully retrieved product details from billing service.")
                mProductDetailsList = productDetailsList
                val adRemovalDetails = productDetailsList.find {
                    it.productId == activity.getString(R.string.disable_ads_sku_id)
                }
                // An empty price means the ad removal id was not returned or has no one-time
                // offer. In that case the listener is not called.
                val adPrice = adRemovalDetails?.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                if (adPrice.isNotEmpty()) {
                    // This is posted to the UI thread so the callback can update views.
                    activity.runOnUiThread { mCallback?.onAdRemovalPriceAvailable(adPrice) }
                }
            } else {
                Log.e(TAG, "Failed to get product details from billing service.")
            }
        }
    }

    /**
     * Retrieves the price of the IAP that removes ads. If the product list
     * has already been retrieved, it will return the price immediately. Otherwise, it
     * queries the price asynchronously.
     */
    fun getAdRemovalPrice(activity: Activity, listener: PriceListener) {
        val productId = activity.getString(R.string.disable_ads_sku_id)
        getIapPrice(listener, productId)
    }

    /**
     * Retrieves the price of an in-app product and passes it to the listener, or an empty
     * string if unavailable.
     */
    fun getIapPrice(listener: PriceListener, productId: String, refresh: Boolean = true) {
        // The cache is used only when it is non-empty and refresh is true. Passing refresh = false
        // always forces a new query.
        if (mProductDetailsList?.isNotEmpty() == true && refresh) {
            // Retrieve price synchronously.
            Log.d(TAG, "Retrieved product price from cached value")
            // An id missing from the cache yields "", not a fresh query.
            val price = mProductDetailsList!!.find {
                it.productId == productId
            }?.oneTimePurchaseOfferDetails
                ?.formattedPrice ?: ""
            listener.onPriceReceived(price)
        } else {
            // Query the price asynchronously.
            val productIdList = listOf(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build())

            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productIdList)
                .build()
            // If no client exists, the listener is never called.
            mBillingClient?.queryProductDetailsAsync(
                queryProductDetailsParams
            ) { billingResult, queryProductDetailsResult ->
                val productDetailsList = queryProductDetailsResult.productDetailsList
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                    Log.d(TAG, "Successfully retrieved product price from billing service.")
                    val price = productDetailsList.find {
                        it.productId == productId
                    }?.oneTimePurchaseOfferDetails
                        ?.formattedPrice ?: ""
                    // This is called directly from the query callback, without posting to the UI
                    // thread.
                    listener.onPriceReceived(price)
                } else {
                    // On failure or an empty result the listener is never called. It receives ""
                    // only when the query succeeds but lacks this id.
                    Log.e(TAG, "Product list empty, or failed to get price from billing service.")
                }
            }
        }
    }

    /**
     * Callback for a purchase state query.
     */
    interface ItemPurchaseListener {
        /**
         * Returns whether a product is already purchased.
         */
        fun onPurchaseResponseReceived(isPurchaseReceived: Boolean)
    }

    /**
     * Makes an asynchronous call to determine if a product purchase was already made.
     *
     * @param activity         used for connecting to the billing service
     * @param productId       id of the item to check for
     * @param itemPurchaseListener listener to fire once query has returned its result.
     */
    fun isItemPurchasedAsync(
        activity: Activity,
        productId: String, itemPurchaseListener: ItemPurchaseListener
    ) {
        // The purchase query runs only after a successful connection. If setup fails,
        // itemPurchaseListener never fires.
        connectToBillingService(activity) {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build()
            // The response code is not checked; the answer rests only on the returned list.
            mBillingClient?.queryPurchasesAsync(params) { _: BillingResult, purchaseList: List<Purchase> ->
                Log.e("BillingHelper", "purchasesList=${purchaseList.map { it.products }}")
                // Purchase state is not examined, so any returned purchase whose products include
                // the id counts as purchased.
                val isItemAlreadyPurchased = purchaseList.any {
                    it.products.contains(productId)
                }
                itemPurchaseListener.onPurchaseResponseReceived(isItemAlreadyPurchased)
                if (isItemAlreadyPurchased) {
                    Log.d(TAG, "Already purchased: $productId")
                } else {
                    Log.e(TAG, "Not yet purchased or billing unavailable for: $productId")
                }
            }
        }
    }

    /**
     * Start the purchase of the ad removal in-app product.
     */
    fun startAdRemovalIap(activity: Activity) {
        val productId = activity.getString(R.string.disable_ads_sku_id)
        startBuy(activity, productId)
    }

    /**
     * Starts the purchase of an in-app product.
     */
    fun startBuy(activity: Activity, productId: String) {
        // Connect to billing service first, in case this client was disconnected.
        connectToBillingService(activity) { showBuyPrompt(activity, productId) }
    }

    /**
     * Starts the billing flow for the purchase of an in-app product.
     */
    private fun showBuyPrompt(activity: Activity, productId: String) {
        // A null list means product details were never retrieved successfully.
        if (mProductDetailsList == null) {
            Log.e(TAG, "Product details unavailable")
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
            return
        }
        val productDetails = mProductDetailsList!!.find {
            it.productId == productId
        }
        // The id must be among those returned for getProductIdList(), since only those are cached.
        if (productDetails == null) {
            Log.e(TAG, "No matching product found for productId=" + productId + ". Is getProductIdList() override missing?")
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
            return
        }

        // Launch the billing flow.
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails).build()
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()
        val responseCode = mBillingClient?.launchBillingFlow(activity, billingFlowParams)
        // A null result means no client exists. It is handled like any non-OK launch.
        if (responseCode == null || responseCode.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Billing flow not launched. responseCode=" + responseCode?.debugMessage)
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Callback for asynchronous query to getIapPrice()
     */
    interface PriceListener {
        /**
         * Callback called when product price has been retrieved.
         *
         * @param price in-app product price
         */
        fun onPriceReceived(price: String)
    }
}
