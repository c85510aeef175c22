/*
 * Gson fills a tree of nullable data classes from a JSON search response, and each overridden
 * property reads only the first product in that list. When any link in the chain is null, the
 * property falls back to an empty string, or to in stock for availability, so callers never see a
 * null.
 */
package com.syvanex.scanner

import com.google.gson.annotations.SerializedName

class TargetProductLookupResponse : ProductLookupResponse() {

    /**
     * Gson sets this field by reflection, and every derived property below reads from it.
     */
    @SerializedName("data")
    var data: Data? = null
        private set

    data class Data(
        @SerializedName("search") val search: Search?
    )

    data class Search(
        @SerializedName("products") val products: List<Product>?
    )

    data class Product(
        @SerializedName("tcin") val tcin: String?,
        @SerializedName("item") val item: Item?
    )

    data class Item(
        @SerializedName("product_description") val productDescription: ProductDescription?,
        @SerializedName("enrichment") val enrichment: Enrichment?,
        @SerializedName("price") val price: Price?,
        @SerializedName("available_to_promise_network") val availableToPromiseNetwork: AvailableToPromiseNetwork?
    )

    data class ProductDescription(
        @SerializedName("title") val title: String?
    )

    data class Enrichment(
        @SerializedName("buy_url") val buyUrl: String?,
        @SerializedName("image_info") val imageInfo: ImageInfo?
    )

    data class ImageInfo(
        @SerializedName("primary_image") val primaryImage: PrimaryImage?
    )

    data class PrimaryImage(
        @SerializedName("url") val url: String?
    )

    data class Price(
        @SerializedName("current_retail") val currentRetail: Double?,
        @SerializedName("formatted_current_price") val formattedCurrentPrice: String?
    )

    data class AvailableToPromiseNetwork(
        @SerializedName("availability_status") val availabilityStatus: String?
    )

    override val description: String get() {
        /**
         * With no products or no title this yields an empty string.
         */
        return data?.search?.products
            ?.firstOrNull()?.item?.productDescription?.title
            ?.stripEnclosingQuotes() ?: ""
    }

    override val formattedPrice: String get() {
        val item = data?.search?.products?.firstOrNull()?.item ?: return ""
        val formatted = item.price?.formattedCurrentPrice
        // A blank preformatted price falls through to the numeric value, so a currentRetail of
        // 12.5 becomes "$12.50", while a null or zero price gives an empty string. The decimal
        // separator follows the default locale.
        if (!formatted.isNullOrBlank()) return formatted
        val retail = item.price?.currentRetail ?: 0.0
        return if (retail > 0) "$${"%.2f".format(retail)}" else ""
    }

    override val thumbnailImageUrl: String get() {
        return data?.search?.products
            ?.firstOrNull()?.item?.enrichment?.imageInfo?.primaryImage?.url ?: ""
    }

    override val productUrl: String get() {
        // A URL such as "/p/item" gets the base URL prepended, while one already starting with
        // "http" is returned unchanged.
        val buyUrl = data?.search?.products
            ?.firstOrNull()?.item?.enrichment?.buyUrl
        // Relative buy URLs are resolved against the site root
        return if (buyUrl == null) ""
        else if (buyUrl.startsWith("http")) buyUrl
        else "$TARGET_BASE_URL$buyUrl"
    }

    override val inStock: Boolean get() {
        val status = data?.search?.products
            ?.firstOrNull()?.item?.availableToPromiseNetwork?.availabilityStatus
        // Only the exact status OUT_OF_STOCK reports false, so a missing product or status counts
        // as in stock.
        return status != "OUT_OF_STOCK"
    }

    companion object {
        const val TARGET_BASE_URL = "https://www.target.com"
    }
}
