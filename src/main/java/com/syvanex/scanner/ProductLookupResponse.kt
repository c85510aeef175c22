/*
 * Base type for a product lookup result. Subclasses supply stock, price, description and links,
 * while callers set status and productId and may attach a search URL.
 */
package com.syvanex.scanner

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

abstract class ProductLookupResponse {
    lateinit var status: Status
    lateinit var productId: String
    var isIsbn: Boolean = false
    abstract val inStock: Boolean
    abstract val formattedPrice: String
    abstract val description: String
    abstract val thumbnailImageUrl: String
    abstract val productUrl: String
    var searchUrl: String? = null

    /**
     * Lets callers check productId before reading it, since reading an unset lateinit property
     * throws.
     */
    val isProductIdInitialized: Boolean
        get() = this::productId.isInitialized

    enum class Status {
        SUCCESS,
        NOT_FOUND,
        FAILURE
    }

    fun getCurrencyString(price: Double?, currencyType: String): String {
        // Zero is treated like a missing price; with a US locale, 12.5 and "USD" format as $12.50.
        return if (price == null || price == 0.0) {
            ""
        } else {
            val formatter = NumberFormat.getCurrencyInstance(Locale.getDefault())
            formatter.currency = Currency.getInstance(currencyType)
            formatter.format(price)
        }
    }

    fun String.stripEnclosingQuotes(): String {
        var value = this
        // Strips one pair only: "abc" in quotes becomes abc, and a value quoted on one side is
        // returned unchanged.
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length - 1)
        }
        return value
    }
}
