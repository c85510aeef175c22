/*
 * Builds a Volley request that searches a product web API using the scanned productId as the
 * keyword, and turns the JSON reply into TargetProductLookupResponse. The URL is built in the
 * companion because the superclass constructor needs it. It combines fixed query parameters, an
 * API key and a visitor id kept in SharedPreferences. The parsed result is marked SUCCESS only
 * when at least one product comes back.
 */
package com.syvanex.scanner

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import java.util.UUID

class TargetProductLookupGsonRequest(context: Context, private val productId: String, listener: Response.Listener<TargetProductLookupResponse>, errorListener: Response.ErrorListener)
	: GsonRequest<TargetProductLookupResponse>(getUrl(context, productId), TargetProductLookupResponse::class.java, listener, errorListener) {

	/**
	 * The key depends only on productId, so repeated lookups of one id share a cache entry even
	 * though visitor_id is part of the URL.
	 */
	override fun getCacheKey(): String = "tgt-$productId"

	override fun parseNetworkResponse(response: NetworkResponse): Response<TargetProductLookupResponse> =
		Response.success(parseTargetResponse(bodyText(response), 0), HttpHeaderParser.parseCacheHeaders(response))

	companion object {
		const val URL = "https://redsky.target.com/redsky_aggregations/v1/web/plp_search_v2?"
		const val PARAM_KEYWORD = "keyword="
		const val PARAM_KEY = "&key="
		const val PARAMS_FIXED = "&channel=WEB&count=1&default_purchasability_filter=true&include_sponsored=false&offset=0&page=%2Fs%2Fsearch&platform=desktop&pricing_store_id=1771"

		fun getUrl(context: Context, productId: String): String {
			val apiKey = "YOUR_REDSKY_API_KEY"
			val url = StringBuilder()
			url.append(URL)
			url.append(PARAM_KEYWORD).append(productId)
			url.append(PARAM_KEY).append(apiKey)
			url.append(PARAMS_FIXED)
			url.append("&visitor_id=").append(visitorId(context))

			val urlString = url.toString()
			// Every occurrence of the key is masked before the URL is logged.
			Log.d("TargetLookup", urlString.replace(apiKey, "***"))
			return urlString
		}

		fun visitorId(context: Context): String {
			val prefs = context.getSharedPreferences("redsky", Context.MODE_PRIVATE)
			val key = "visitor_id"
			// The first call stores a 32-character uppercase hex id, made from a random UUID with
			// its dashes removed. Later calls reuse it until app data is cleared. apply writes the
			// value asynchronously.
			return prefs.getString(key, null) ?: let {
				val newId = UUID.randomUUID().toString().replace("-", "").uppercase()
				prefs.edit().putString(key, newId).apply()
				newId
			}
		}

		fun parseTargetResponse(json: String, cacheTtlHours: Int) : TargetProductLookupResponse {
			// Gson returns null for an empty body, which is replaced here by a default object.
			val result = Gson().fromJson(json, TargetProductLookupResponse::class.java) ?: TargetProductLookupResponse()

			// Null data, null search, null products and an empty list all count as NOT_FOUND.
			result.status = if (result.data?.search?.products.isNullOrEmpty()) ProductLookupResponse.Status.NOT_FOUND else ProductLookupResponse.Status.SUCCESS

			return result
		}
	}
}
