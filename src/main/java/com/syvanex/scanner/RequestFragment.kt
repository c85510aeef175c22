/*
 * Each search sends a Volley request through the shared queue and, when it finishes, hands one
 * response to the listener. When the request fails, the fragment builds a FAILURE response itself.
 * eBay and Kroger first need an OAuth token, which is saved in PreferencesTracker and fetched
 * again only when the saved one is not valid. The listener is the attached activity, kept only
 * while attached.
 */
package com.syvanex.scanner

import android.content.Context
import android.os.Bundle
import android.util.Base64
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.syvanex.scanner.AmazonProductLookupRequest.AmazonProductLookupResponse
import com.syvanex.scanner.ProductLookupResponse.Status
import java.net.URLEncoder

/**
 * Headless fragment that runs the retailer lookups. It is retained across activity re-creation,
 * so an answer reaches whichever activity is attached when it arrives. Every response handed to
 * the listener has its productId and status set.
 */
class RequestFragment : Fragment() {

    /**
     * Each search ends in at most one call of its method, on success or failure. No call arrives
     * while no listener is attached.
     */
    interface RequestListener {
        fun onSearchAmazonCompleted(response: ProductLookupResponse)
        fun onSearchWalmartCompleted(response: ProductLookupResponse)
        fun onSearchEbayCompleted(response: EbayProductLookupResponse)
        fun onSearchTargetCompleted(response: ProductLookupResponse)
        fun onSearchKrogerCompleted(response: KrogerProductLookupResponse)
    }

    private var mListener: RequestListener? = null
    /**
     * The application context, so queued requests hold no reference to an activity that may be
     * destroyed.
     */
    private lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across configuration changes, so pending callbacks reach the new activity once
        // onAttach sets the listener again.
        @Suppress("DEPRECATION")
        retainInstance = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context.applicationContext
        // A host that does not implement RequestListener leaves this null, and results are
        // dropped.
        mListener = context as? RequestListener
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    private fun <T> send(request: Request<T>) {
        VolleySingleton.getInstance(mContext).addToRequestQueue(request)
    }

    /**
     * With status null, the response keeps the status it already carries; otherwise the given
     * status replaces it.
     */
    private fun <T : ProductLookupResponse> T.of(productId: String, status: Status? = null): T {
        this.productId = productId
        if (status != null) this.status = status
        return this
    }

    fun searchAmazon(productId: String, productIdIsUPC: Boolean) {
        send(AmazonProductLookupRequest(mContext, productId, false, false,
            { response -> mListener?.onSearchAmazonCompleted(response.of(productId)) },
            { _ ->
                val failure = AmazonProductLookupResponse("", null, "USD", "", "", false, Status.FAILURE, null)
                mListener?.onSearchAmazonCompleted(failure.of(productId))
            }))
    }

    fun searchWalmart(productId: String) {
        send(WalmartProductLookupGsonRequest(mContext, productId,
            { response ->
                val status = if (response.items.isNullOrEmpty()) Status.NOT_FOUND else Status.SUCCESS
                mListener?.onSearchWalmartCompleted(response.of(productId, status))
            },
            { error ->
                val failure = WalmartProductLookupResponse(error.networkResponse?.statusCode)
                mListener?.onSearchWalmartCompleted(failure.of(productId))
            }))
    }

    /**
     * eBay wants an application token first; a saved one is reused until it is about to expire.
     */
    fun searchEbay(productId: String) {
        if (PreferencesTracker.isEbayOauthTokenValid(mContext)) {
            searchEbayWithToken(productId)
            return
        }
        // On success the token is saved and then the search runs; on failure FAILURE is reported
        // and no search is made.
        send(object : GsonRequest<EbayOauthToken>(Method.POST, EBAY_HOST + EBAY_TOKEN_PATH, EbayOauthToken::class.java,
            { token ->
                PreferencesTracker.saveEbayOauthToken(mContext, token)
                searchEbayWithToken(productId)
            },
            { _ -> mListener?.onSearchEbayCompleted(EbayProductLookupResponse().of(productId, Status.FAILURE)) }) {
            // NO_WRAP keeps the Base64 text on one line, as a header value must be.
            override fun getHeaders() = mutableMapOf(
                "Authorization" to "Basic " + Base64.encodeToString(
                    "YOUR_EBAY_CLIENT_ID:YOUR_EBAY_CLIENT_SECRET".toByteArray(), Base64.NO_WRAP))

            override fun getBodyContentType() = "application/x-www-form-urlencoded"

            // A form-encoded client-credentials grant; the scope URL is percent-encoded to fit the
            // form.
            override fun getBody() =
                ("grant_type=client_credentials&scope=" + URLEncoder.encode(EBAY_SCOPE, "UTF-8")).toByteArray()
        })
    }

    private fun searchEbayWithToken(productId: String) {
        // The code is URL-encoded, and limit=1 asks only for the first match, the one the
        // response's getters read.
        val url = EBAY_HOST + EBAY_SEARCH_PATH + "?q=" + URLEncoder.encode(productId, "UTF-8") + "&limit=1"
        send(object : GsonRequest<EbayProductLookupResponse>(url, EbayProductLookupResponse::class.java,
            { response ->
                val status = if (response.itemSummaries.isEmpty()) Status.NOT_FOUND else Status.SUCCESS
                mListener?.onSearchEbayCompleted(response.of(productId, status))
            },
            { _ -> mListener?.onSearchEbayCompleted(EbayProductLookupResponse().of(productId, Status.FAILURE)) }) {
            override fun getHeaders() = mutableMapOf(
                "Authorization" to "Bearer " + PreferencesTracker.getEbayOauthToken(mContext),
                "X-EBAY-C-MARKETPLACE-ID" to "EBAY_US")

            // Keys the cached answer by product code.
            override fun getCacheKey() = "ebay-$productId"
        })
    }

    fun searchTarget(productId: String) {
        send(TargetProductLookupGsonRequest(mContext, productId,
            { response -> mListener?.onSearchTargetCompleted(response.of(productId)) },
            { _ -> mListener?.onSearchTargetCompleted(TargetProductLookupResponse().of(productId, Status.FAILURE)) }))
    }

    /**
     * Kroger wants a token too; a new one is fetched only when the saved one is no longer valid.
     */
    fun searchKroger(productId: String) {
        if (PreferencesTracker.isKrogerOauthTokenValid(mContext)) {
            searchKrogerWithToken(productId)
            return
        }
        send(KrogerOauthTokenRequest(mContext, object : KrogerOauthTokenRequest.KrogerOauthTokenListener {
            override fun onTokenResponse(token: KrogerOauthToken) {
                // Saved before searching, so later searches can reuse it while it is valid.
                PreferencesTracker.saveKrogerOauthToken(mContext, token)
                searchKrogerWithToken(productId)
            }

            override fun onTokenError(error: VolleyError) {
                mListener?.onSearchKrogerCompleted(KrogerProductLookupResponse().of(productId, Status.FAILURE))
            }
        }))
    }

    private fun searchKrogerWithToken(productId: String) {
        send(KrogerProductLookupRequest(mContext, productId, PreferencesTracker.getKrogerLocationId(mContext),
            { answer ->
                val response = answer ?: KrogerProductLookupResponse()
                mListener?.onSearchKrogerCompleted(response.of(productId, response.resolveStatus(productId)))
            },
            { _ -> mListener?.onSearchKrogerCompleted(KrogerProductLookupResponse().of(productId, Status.FAILURE)) }))
    }

    /**
     * Kroger sells in the US only.
     */
    fun shouldDoKrogerLookup(context: Context) = LocationUtils.isInRegion(context, listOf("US"))

    companion object {
        const val EBAY_HOST = "https://api.ebay.com"
        const val EBAY_TOKEN_PATH = "/identity/v1/oauth2/token"
        const val EBAY_SEARCH_PATH = "/buy/browse/v1/item_summary/search"
        const val EBAY_SCOPE = "https://api.ebay.com/oauth/api_scope"

        fun newInstance() = RequestFragment()
    }
}
