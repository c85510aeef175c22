/*
 * Makes a Volley request retry transient failures with a fixed timeout.
 */
package com.syvanex.scanner

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

/** Shared retry policy for transient retailer/backend failures. */
object NetworkRetry {
    const val TIMEOUT_MS = 10_000
    const val MAX_RETRIES = 2

    fun apply(request: Request<*>) {
        // Zero backoff keeps each attempt at 10 seconds, so a request gets one initial try plus
        // two retries, three attempts in all.
        request.setRetryPolicy(DefaultRetryPolicy(
            TIMEOUT_MS,
            MAX_RETRIES,
            0f // no exponential backoff
        ))
        request.setShouldRetryServerErrors(true)
        request.setShouldRetryConnectionErrors(true)
    }
}
