package com.syvanex.scanner

/**
 * Retailer secrets fetched from the remote config JSON and cached by [PreferencesTracker].
 */
class RemoteSecretsPayload(
    val amazonAccessKeyId: String,
    val amazonSecretKey: String
)
