/*
 * Gson fills these classes from the search JSON, and the overridden getters turn the first item
 * into the fields of the shared response type. RequestFragment sets the status from whether
 * itemSummaries is empty.
 */
package com.syvanex.scanner

import com.google.gson.annotations.SerializedName

/**
 * eBay's Browse API item_summary search answer. Every getter reads only the first item; with no
 * items they give "".
 */
class EbayProductLookupResponse : ProductLookupResponse() {
    /**
     * Stays the empty list when the key is absent, so the getters below fall back to "".
     */
    @SerializedName("itemSummaries")
    var itemSummaries: List<ItemSummary> = emptyList()

    class ItemSummary {
        @SerializedName("title")
        var title: String = ""

        @SerializedName("price")
        var price: Price? = null

        @SerializedName("image")
        var image: Image? = null

        @SerializedName("itemWebUrl")
        var itemWebUrl: String = ""

        @SerializedName("itemAffiliateWebUrl")
        var itemAffiliateWebUrl: String = ""
    }

    class Price {
        @SerializedName("value")
        var value: String = ""

        /**
         * Stays USD when the answer names no currency.
         */
        @SerializedName("currency")
        var currency: String = "USD"
    }

    class Image {
        @SerializedName("imageUrl")
        var imageUrl: String = ""
    }

    override val description: String
        get() = itemSummaries.firstOrNull()?.title?.stripEnclosingQuotes() ?: ""

    override val formattedPrice: String
        get() = itemSummaries.firstOrNull()?.price?.let { getCurrencyString(it.value.toDoubleOrNull(), it.currency) } ?: ""

    override val thumbnailImageUrl: String
        get() = itemSummaries.firstOrNull()?.image?.imageUrl ?: ""

    /**
     * The affiliate link when eBay gives one, else the plain item page.
     */
    override val productUrl: String
        get() = itemSummaries.firstOrNull()?.let { it.itemAffiliateWebUrl.ifBlank { it.itemWebUrl } } ?: ""

    /**
     * Reported as in stock whatever the answer says.
     */
    override val inStock: Boolean
        get() = true
}
