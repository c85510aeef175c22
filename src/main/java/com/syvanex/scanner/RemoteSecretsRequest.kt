/*
 * Fetches the remote credentials with one uncached Volley GET and hands them to a
 * RemoteSecretsListener. Volley calls parseNetworkResponse on its worker thread, which decodes the
 * body and validates it through parsePayload. A decoding failure or a null result becomes a
 * ParseError routed to onSecretsError, while success reaches onSecretsResponse via
 * deliverResponse. saveOnlyListener supplies a listener that stores a successful result through
 * PreferencesTracker.
 */
package com.syvanex.scanner

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.JsonParser
import java.nio.charset.Charset

/**
 * Fetches [RemoteSecretsPayload] from the remote-config JSON with a single Volley GET.
 * Response caching is disabled.
 */
class RemoteSecretsRequest(val listener: RemoteSecretsListener) : Request<RemoteSecretsPayload>(
    Method.GET,
    CONFIG_URL,
    Response.ErrorListener { error -> listener.onSecretsError(error) }
) {
    // Errors arrive through the ErrorListener given to the superclass, and parsed payloads arrive
    // through deliverResponse.
    interface RemoteSecretsListener {
        fun onSecretsError(error: VolleyError)
        fun onSecretsResponse(secrets: RemoteSecretsPayload)
    }

    init {
        setShouldCache(false)
    }

    override fun deliverResponse(payload: RemoteSecretsPayload?) {
        Log.d(TAG, "Fetched retailer secrets")
        // A null payload is dropped, leaving the listener uncalled.
        payload?.let(listener::onSecretsResponse)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<RemoteSecretsPayload> {
        val jsonBody = try {
            // Volley's parseCharset falls back to ISO-8859-1 when the Content-Type header names no
            // charset; an unknown charset name throws and becomes a ParseError.
            String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
        } catch (e: Exception) {
            return Response.error(ParseError(e))
        }

        val payload = parsePayload(jsonBody)
            ?: return Response.error(ParseError(VolleyError("Secrets JSON is malformed or missing required keys")))

        // Cache headers are parsed for the success result, but setShouldCache(false) keeps Volley
        // from storing the entry.
        return Response.success(payload, HttpHeaderParser.parseCacheHeaders(response))
    }

    companion object {
        @JvmField
        val TAG: String = RemoteSecretsRequest::class.java.simpleName

        // Remote config JSON holding the retailer secrets.
        const val CONFIG_URL = "https://config.example/app-config/config-v1.json"

        // Keys expected in the remote JSON.
        const val KEY_AMAZON_ACCESS_KEY_ID = "amzn_access_key_id"
        const val KEY_AMAZON_SECRET_KEY = "amzn_secret_key"

        @VisibleForTesting
        internal fun parsePayload(body: String): RemoteSecretsPayload? {
            try {
                // Gson throws RuntimeExceptions for unparseable text or a non-object root; these
                // are caught below and reported as null.
                val jsonObject = JsonParser.parseString(body).asJsonObject
                // Missing keys become empty strings, so for example {"amzn_access_key_id":"a"}
                // yields null because the secret is blank.
                val payload = RemoteSecretsPayload(
                    amazonAccessKeyId = jsonObject.get(KEY_AMAZON_ACCESS_KEY_ID)?.asString ?: "",
                    amazonSecretKey = jsonObject.get(KEY_AMAZON_SECRET_KEY)?.asString ?: ""
                )
                // Treat a missing or blank key as a malformed payload.
                return if (payload.amazonAccessKeyId.isNotBlank() && payload.amazonSecretKey.isNotBlank()) {
                    payload
                } else {
                    null
                }
            } catch (e: RuntimeException) {
                return null
            }
        }

        // Persists a successful fetch and only logs failures.
        fun saveOnlyListener(appContext: Context): RemoteSecretsListener {
            return object : RemoteSecretsListener {
                override fun onSecretsResponse(secrets: RemoteSecretsPayload) {
                    PreferencesTracker.saveRemoteSecrets(appContext, secrets)
                }

                override fun onSecretsError(error: VolleyError) {
                    Log.e(TAG, "Background secrets fetch failed: " + error.message)
                }
            }
        }
    }
}
