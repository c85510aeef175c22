/*
 * Maps a Kroger product lookup reply, parsed by Gson, onto the shared ProductLookupResponse
 * properties. Every derived value reads through firstProduct or firstItem, so only the first entry
 * of data and of its items counts, and missing or empty lists give an empty string. resolveStatus
 * combines the description with KrogerUpc.matches to decide success.
 */
package com.syvanex.scanner

import com.google.gson.annotations.SerializedName

class KrogerProductLookupResponse : ProductLookupResponse() {

    @SerializedName("data")
    var data: List<Product>? = null
        private set

    fun firstProduct(): Product? = data?.firstOrNull()

    fun firstItem(): Item? = firstProduct()?.items?.firstOrNull()

    override val description: String get() =
        firstProduct()?.description?.stripEnclosingQuotes().orEmpty()

    override val formattedPrice: String get() {
        val price = firstItem()?.price ?: return ""
        val promo = price.promo
        val regular = price.regular
        // A positive promo wins over regular; e.g. promo 0.0 and regular 3.49 formats 3.49, and
        // neither positive gives an empty string.
        val amount = when {
            promo != null && promo > 0.0 -> promo
            regular != null && regular > 0.0 -> regular
            else -> return ""
        }
        return getCurrencyString(amount, "USD")
    }

    override val thumbnailImageUrl: String get() {
        val images = firstProduct()?.images ?: return ""
        // Prefers the front image, else the first, then medium, large or any size, in that order.
        val image = images.firstOrNull { it.perspective == "front" } ?: images.firstOrNull() ?: return ""
        val sizes = image.sizes ?: return ""
        return (sizes.firstOrNull { it.size == "medium" } ?: sizes.firstOrNull { it.size == "large" } ?: sizes.firstOrNull())
            ?.url.orEmpty()
    }

    override val productUrl: String get() {
        val productId = firstProduct()?.productId
        // A blank or missing id gives an empty link, not a URL ending in a slash.
        if (productId.isNullOrBlank()) return ""
        return "https://www.kroger.com/p/-/$productId"
    }

    /** UPC reported by Kroger for the matched product, falling back to productId. */
    val matchedUpc: String
        get() = firstProduct()?.upc?.takeIf { it.isNotBlank() } ?: firstProduct()?.productId.orEmpty()

    /**
     * The scan loses its check digit and both sides lose leading zeros, so a 12-digit scan can
     * match the API's 13-digit form.
     */
    fun matchesScannedCode(scannedCode: String): Boolean =
        KrogerUpc.matches(matchedUpc, scannedCode)

    /**
     * Whether to show success vs no-match.
     */
    fun resolveStatus(scannedCode: String): Status = when {
        // A blank description counts as no match even when the codes agree.
        description.isBlank() -> Status.NOT_FOUND
        !matchesScannedCode(scannedCode) -> Status.NOT_FOUND
        else -> Status.SUCCESS
    }

    override val inStock: Boolean get() = true

    data class Product(
        @SerializedName("productId") val productId: String? = null,
        @SerializedName("upc") val upc: String? = null,
        @SerializedName("description") val description: String? = null,
        @SerializedName("brand") val brand: String? = null,
        @SerializedName("items") val items: List<Item>? = null,
        @SerializedName("images") val images: List<Image>? = null
    )

    data class Item(
        @SerializedName("itemId") val itemId: String? = null,
        @SerializedName("size") val size: String? = null,
        @SerializedName("price") val price: Price? = null
    )

    data class Price(
        @SerializedName("regular") val regular: Double? = null,
        @SerializedName("promo") val promo: Double? = null
    )

    data class Image(
        @SerializedName("perspective") val perspective: String? = null,
        @SerializedName("sizes") val sizes: List<ImageSize>? = null
    )

    data class ImageSize(
        @SerializedName("size") val size: String? = null,
        @SerializedName("url") val url: String? = null
    )
}
