package com.syvanex.scanner

import com.google.gson.annotations.SerializedName

/**
 * Maps the JSON items list. Every exposed property reads only the first item and falls back to an
 * empty string or a null price when the list is missing or empty. The Int constructor builds a
 * failure result from an HTTP status code.
 */
class WalmartProductLookupResponse : ProductLookupResponse {
    @SerializedName("items")
    var items: Array<Item?>? = null

    override val description: String
        get() = items?.firstOrNull()?.description?.stripEnclosingQuotes() ?: ""

    override val formattedPrice: String
        get() = getCurrencyString(items?.firstOrNull()?.price, "USD")

    override val productUrl: String
        get() = items?.firstOrNull()?.productUrl ?: ""

    override val thumbnailImageUrl: String
        get() = items?.firstOrNull()?.thumbnailImage ?: ""

    override val inStock: Boolean
        get() = items?.firstOrNull()?.isInStock != "Not available"

    class Item {
        /**
         * These defaults stay when the JSON omits a field, because Gson builds Item through its
         * no-argument constructor.
         */
        @SerializedName("salePrice")
        var price: Double = 0.0

        @SerializedName("name")
        var description: String = ""

        @SerializedName("productTrackingUrl")
        var productUrl: String = ""

        @SerializedName("mediumImage")
        var thumbnailImage: String = ""

        @SerializedName("stock")
        var isInStock: String = ""
    }

    companion object {
        const val STATUS_CODE_NOT_FOUND = 404
    }

    constructor(statusCode: Int?) {
        // Only an exact 404 maps to NOT_FOUND. Null or any other code, such as 500, maps to
        // FAILURE.
        status = if (statusCode == null || statusCode != STATUS_CODE_NOT_FOUND)
            ProductLookupResponse.Status.FAILURE
        else
            ProductLookupResponse.Status.NOT_FOUND
    }
}
