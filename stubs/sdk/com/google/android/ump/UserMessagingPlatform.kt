/*
 * Stand-in for the consent SDK (com.google.android.ump), which no registry here serves. It holds
 * only the members the app calls. It answers as the consent service does for a user who already
 * gave consent: status "obtained", ads may be requested, a consent form is available (so the app
 * offers its ad settings), and none is required once consent is obtained. The privacy options form,
 * which lets the user change that consent, is a plain dialog here.
 */
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentInformation {
    val consentStatus: Int
    val isConsentFormAvailable: Boolean
    fun canRequestAds(): Boolean
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    )

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    object ConsentStatus {
        const val OBTAINED = 3
    }
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(formError: FormError?)
}

object UserMessagingPlatform {
    private val mainHandler = Handler(Looper.getMainLooper())

    private val obtained = object : ConsentInformation {
        override val consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        override val isConsentFormAvailable = true
        override fun canRequestAds() = true
        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener
        ) {
            mainHandler.post { onSuccess.onConsentInfoUpdateSuccess() }
        }
    }

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = obtained

    /** Consent is already obtained, so no form is required: the listener is told that none was shown. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        mainHandler.post { listener.onConsentFormDismissed(null) }
    }

    /** Shown whenever asked: a plain dialog, and closing it tells the listener that no error occurred. */
    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        AlertDialog.Builder(activity)
            .setMessage("Ad consent: obtained")
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { listener.onConsentFormDismissed(null) }
            .show()
    }
}
