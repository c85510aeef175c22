package com.syvanex.scanner

import android.content.Context
import android.util.Log
import com.android.volley.Response

/**
 * A Volley request that looks up one product by UPC and parses the JSON body through GsonRequest
 * into WalmartProductLookupResponse. The URL is built once in the companion. Signed headers are
 * produced each time Volley asks for them, and the cache key depends only on the product id.
 */
class WalmartProductLookupGsonRequest(
    context: Context,
    productId: String,
    listener: Response.Listener<WalmartProductLookupResponse>,
    errorListener: Response.ErrorListener
) : GsonRequest<WalmartProductLookupResponse>(
        getUrl(context, productId),
        WalmartProductLookupResponse::class.java,
        listener,
        errorListener
) {
    /**
     * This field is needed because the constructor parameter is not a property. It is set in init
     * and read only by getCacheKey.
     */
    private var productId: String

    companion object {
        const val URL = "https://developer.api.walmart.com/api-proxy/service/affil/product/v2/items?"
        const val PARAM_PUBLISHER_ID: String = "publisherId="
        const val PARAM_UPC: String = "&upc="
        const val PARAMS_SINGLE_RESULT: String = "&numItems=1&sort=relevance"

        /**
         * For productId "012345678905", the URL ends in
         * "&upc=012345678905&numItems=1&sort=relevance". The id is appended as given.
         */
        fun getUrl(context: Context, productId: String): String {
            val requestUrl = StringBuilder()
            requestUrl.append(URL)
            requestUrl.append(PARAM_PUBLISHER_ID)
            requestUrl.append("YOUR_PUBLISHER_ID")
            requestUrl.append(PARAM_UPC)
            requestUrl.append(productId)

            requestUrl.append(PARAMS_SINGLE_RESULT)
            Log.d("WalmartLookup", requestUrl.toString())
            return requestUrl.toString()
        }
    }

    override fun getHeaders(): Map<String, String>? {
        // A new WalmartAuth is made on each call, so every send carries a fresh timestamp and
        // signature. If signing fails, null is returned.
        return WalmartAuth().getWalmartHeaders()
    }

    /**
     * Returns a unique key for this request to be used as the cache key.
     */
    override fun getCacheKey(): String {
        // The key leaves out the timestamped headers, so repeated lookups of the same id share one
        // cache entry, for example "wmt-012345678905".
        return "wmt-$productId"
    }

    init {
        this.productId = productId
    }

}
