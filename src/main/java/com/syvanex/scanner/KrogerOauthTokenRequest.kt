/*
 * Requests an OAuth access token with the client-credentials grant and hands the parsed token to a
 * listener. Volley calls getHeaders and getBody to build a form-encoded POST. It then parses the
 * reply in parseNetworkResponse on a worker thread and passes the result to deliverResponse on the
 * main thread. Failures take the error lambda to onTokenError, so one listener object receives
 * both outcomes.
 */
package com.syvanex.scanner

import android.content.Context
import android.util.Base64
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import java.io.UnsupportedEncodingException

/**
 * The error lambda given to the superclass is the only path by which network or HTTP failures
 * reach the listener.
 */
class KrogerOauthTokenRequest(
    @JvmField val context: Context,
    @JvmField val listener: KrogerOauthTokenListener
) : Request<KrogerOauthToken>(
    Method.POST,
    "https://api.kroger.com" + TOKEN_PATH,
    { error -> listener.onTokenError(error) }
) {

    override fun getHeaders(): MutableMap<String, String> {
        return hashMapOf(
            Pair("Content-Type", "application/x-www-form-urlencoded"),
            Pair(
                "Authorization",
                "Basic ${
                    Base64.encodeToString(
                        "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".toByteArray(),
                        Base64.NO_WRAP
                    )
                }"
            )
        )
    }

    override fun getBody(): ByteArray {
        // The scope is sent unencoded, so it must stay a value that needs no form escaping.
        return "grant_type=client_credentials&scope=$SCOPE".toByteArray()
    }

    override fun getBodyContentType(): String {
        return "application/x-www-form-urlencoded"
    }

    override fun deliverResponse(response: KrogerOauthToken?) {
        Log.d(TAG, "got new Kroger token")
        // Gson returns null for an empty body, and that null becomes a default token, so
        // onTokenResponse never receives null.
        listener.onTokenResponse(response ?: KrogerOauthToken())
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<KrogerOauthToken> {
        return try {
            // java.lang.String with a charset name throws UnsupportedEncodingException for unknown charsets
            val json =
                java.lang.String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8")).toString()
            // Cache headers from the response go along with the token, so Volley's cache rules
            // apply to this POST as they would to any other request.
            Response.success(Gson().fromJson(json, KrogerOauthToken::class.java), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        }
    }

    interface KrogerOauthTokenListener {
        fun onTokenResponse(token: KrogerOauthToken)
        fun onTokenError(error: VolleyError)
    }

    companion object {

        @JvmField
        val TAG: String = KrogerOauthTokenRequest::class.java.simpleName

        const val TOKEN_PATH = "/v1/connect/oauth2/token"

        const val SCOPE = "product.compact"
    }
}
