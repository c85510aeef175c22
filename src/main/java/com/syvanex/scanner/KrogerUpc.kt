package com.syvanex.scanner

/** Normalizes scanned barcodes for comparison with Kroger's 13-digit UPC. */
object KrogerUpc {

    fun productKey(code: String): String {
        // Codes with non-digits or at most one character are compared unchanged.
        if (code.length <= 1 || !code.all { it.isDigit() }) return code
        // Drop the trailing check digit and left-pad to 13 digits
        return code.dropLast(1).padStart(13, '0')
    }

    fun matches(krogerUpc: String, scannedCode: String): Boolean {
        // Both sides lose leading zeros, so scanned "012345678905" matches "0001234567890".
        val apiNormalized = krogerUpc.trimStart('0')
        if (apiNormalized.isEmpty()) return false
        val scanNormalized = productKey(scannedCode).trimStart('0')
        return apiNormalized == scanNormalized
    }
}
