/*
 * Stand-in for the Play billing client (com.android.billingclient.api). The client that is served
 * can only answer BILLING_UNAVAILABLE here, as no billing service runs on this host; this one holds
 * only the members the app calls, and plays the service itself. It connects, sells the products
 * listed in billing-products.properties beside it, and answers unpaid: the account owns nothing,
 * and a launched purchase flow ends with the user cancelling it. Only a test's own call
 * (addPurchaseForTesting) makes a purchase. Answers come later on the main thread, as from the
 * real service.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import java.util.Properties
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String)

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(token: String) = apply { purchaseToken = token }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ProductDetails(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
}

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int) {
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(id: String) = apply { productId = id }
            fun setProductType(type: String) = apply { productType = type }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList: List<Product> = emptyList()
        fun setProductList(list: List<Product>) = apply { productList = list }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(type: String) = apply { productType = type }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(details: ProductDetails) = apply { productDetails = details }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list: List<ProductDetailsParams> = emptyList()
        fun setProductDetailsParamsList(params: List<ProductDetailsParams>) = apply { list = params }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    /**
     * Setup always finishes with OK on the next main-thread turn, and onBillingServiceDisconnected
     * is never called, whereas the real client can fail setup or later lose its connection.
     */
    fun startConnection(stateListener: BillingClientStateListener) = post {
        isReady = true
        stateListener.onBillingSetupFinished(ok)
    }

    /**
     * The product type of each requested product is ignored; only the id is looked up in the
     * properties file, and the string found there is returned as the formatted price.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) = post {
        val details = params.productList.mapNotNull { product ->
            prices.getProperty(product.productId)?.let {
                ProductDetails(product.productId, ProductDetails.OneTimePurchaseOfferDetails(it))
            }
        }
        responseListener.onProductDetailsResponse(ok, QueryProductDetailsResult(details))
    }

    /**
     * The product type asked for is ignored, so every purchase held in the process comes back,
     * pending ones included.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) = post {
        responseListener.onQueryPurchasesResponse(ok, purchases.toList())
    }

    /** The flow opens; nobody here pays, so it ends with the user cancelling. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")
        launchedFlows.add(params.productDetailsParamsList.map { it.productDetails.productId })
        post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return ok
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) = post {
        purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        responseListener.onAcknowledgePurchaseResponse(ok)
    }

    fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) = post {
        purchases.removeAll { it.purchaseToken == params.purchaseToken }
        responseListener.onConsumeResponse(ok, params.purchaseToken)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * The pending-purchases params are ignored here.
         */
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun setListener(purchasesUpdatedListener: PurchasesUpdatedListener) = apply { listener = purchasesUpdatedListener }
        fun build() = BillingClient(listener!!).also { clients.add(it) }
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    companion object {
        private val handler = Handler(Looper.getMainLooper())
        private val ok = BillingResult(BillingResponseCode.OK)
        private val prices = Properties().apply {
            BillingClient::class.java.getResourceAsStream("billing-products.properties")?.use { load(it) }
        }

        /** What the account owns, shared by every client in the process as the service would. */
        private val purchases = mutableListOf<Purchase>()
        private val clients = mutableListOf<BillingClient>()

        /** The products of each purchase flow launched, for tests to see. */
        @VisibleForTesting
        val launchedFlows = mutableListOf<List<String>>()

        private fun post(action: () -> Unit) {
            handler.post(action)
        }

        /**
         * The context is ignored here; the builder needs none.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** A completed purchase, as the service reports it to every client. */
        @VisibleForTesting
        fun addPurchaseForTesting(productId: String, purchaseState: Int = Purchase.PurchaseState.PURCHASED): Purchase {
            val purchase = Purchase(listOf(productId), UUID.randomUUID().toString(), purchaseState)
            purchases.add(purchase)
            clients.forEach { client -> post { client.listener.onPurchasesUpdated(ok, listOf(purchase)) } }
            return purchase
        }

        /** Forgets every purchase, as a new account would have none. */
        @VisibleForTesting
        fun resetForTesting() {
            purchases.clear()
            launchedFlows.clear()
        }
    }
}
