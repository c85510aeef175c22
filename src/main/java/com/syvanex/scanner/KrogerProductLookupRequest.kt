/*
 * Runs a GET against the products endpoint for one search term at one store location and delivers
 * the parsed lookup result. The URL is fixed when the request is built, through krogerProductsUrl.
 * The bearer token is read from stored preferences each time Volley asks for headers, so a token
 * stored before sending is the one used. Parsing runs on Volley's worker thread and delivery runs
 * on the main thread.
 */
package com.syvanex.scanner

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

const val KROGER_PRODUCTS_PATH = "/v1/products"

/**
 * The search term goes through KrogerUpc.productKey, and both values are URL-encoded so characters
 * such as spaces or ampersands cannot break the query; for example, location "A B" becomes "A+B".
 * filter.limit=1 asks for at most one product.
 */
fun krogerProductsUrl(baseUrl: String, searchTerm: String, locationId: String): String {
    return baseUrl + KROGER_PRODUCTS_PATH + "?filter.term=" +
        URLEncoder.encode(KrogerUpc.productKey(searchTerm), "utf-8") +
        "&filter.locationId=" + URLEncoder.encode(locationId, "utf-8") +
        "&filter.limit=1"
}

class KrogerProductLookupRequest(
    @JvmField val context: Context,
    searchTerm: String,
    locationId: String,
    @JvmField val listener: Response.Listener<KrogerProductLookupResponse>,
    errorListener: Response.ErrorListener
) : Request<KrogerProductLookupResponse>(
    Method.GET,
    buildUrl(context, searchTerm, locationId),
    errorListener
) {

    override fun getHeaders(): MutableMap<String, String> {
        return hashMapOf(
            Pair("Authorization", "Bearer ${PreferencesTracker.getKrogerOauthToken(context)}"),
            Pair("Accept", "application/json")
        )
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<KrogerProductLookupResponse> {
        return try {
            val json = java.lang.String(
                response.data,
                HttpHeaderParser.parseCharset(response.headers, "utf-8")
            ).toString()
            // The whole raw body is logged at debug level before parsing.
            Log.d(TAG, "Kroger response: $json")
            Response.success(Gson().fromJson(json, KrogerProductLookupResponse::class.java), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: KrogerProductLookupResponse?) {
        // The result passes through unchanged, including null when Gson reads an empty body, so
        // the listener must handle null.
        listener.onResponse(response)
    }

    companion object {
        @JvmField
        val TAG = KrogerProductLookupRequest::class.java.simpleName

        /**
         * The context is accepted but not used; only the host is fixed here, and krogerProductsUrl
         * supplies the path and query.
         */
        fun buildUrl(context: Context, searchTerm: String, locationId: String): String {
            return krogerProductsUrl("https://api.kroger.com", searchTerm, locationId)
        }
    }
}
