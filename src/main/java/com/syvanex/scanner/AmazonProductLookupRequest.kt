/*
 * Searches a product catalogue over HTTPS by keyword and turns the first hit into a
 * ProductLookupResponse. Construction uses the same inputs twice: Volley gets the URL and JSON
 * body, and the init block builds an AWSV4Auth signer over the identical path, region, preliminary
 * headers and payload, whose headers getHeaders later returns. When the reply arrives,
 * parseNetworkResponse decodes it into the Gson model classes and reads title, image, first
 * listing price and page URL from the first item, with fallbacks. deliverResponse then passes the
 * result to the listener.
 */
package com.syvanex.scanner

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.syvanex.scanner.AmazonProductLookupRequest.AmazonProductLookupResponse
import com.syvanex.scanner.ProductLookupResponse.Status
import java.util.TreeMap

class AmazonProductLookupRequest(context: Context,
                                 val productId: String,
                                 @Suppress("UNUSED_PARAMETER") metricConversionIgnored: Boolean,
                                 amazonOnlyOffers: Boolean,
                                 val listener: Response.Listener<AmazonProductLookupResponse>,
                                 errorListener: Response.ErrorListener) : JsonRequest<AmazonProductLookupResponse>(Method.POST,
            "https://${getHostAndRegion(context).host}${PATH}",
            getPayload(context, productId, amazonOnlyOffers),
            listener,
            errorListener)
{
    companion object {
        const val PATH = "/paapi5/searchitems"
        var TAG = AmazonProductLookupRequest::class.java.simpleName

        // https://webservices.amazon.com/paapi5/searchitems
        fun getPayload(context: Context,
                       keywords: String,
                       amazonOnlyOffers: Boolean) = "{\"PartnerType\":\"Associates\",\"PartnerTag\":\"YOUR_ASSOCIATE_TAG\"," +
                "\"Keywords\":" + Gson().toJson(keywords) + "," +
                "\"SearchIndex\":\"All\"," +
                "\"ItemCount\":1," +
                "\"SortBy\":\"Relevance\"," +
                "\"Merchant\":\"" + if (amazonOnlyOffers) {"Amazon"} else {"All"} + "\"," +
                "\"Resources\":[\"Images.Primary.Small\",\"ItemInfo.Title\",\"Offers.Listings.Price\"]}"

        /**
         * Header names are lowercase and kept in a TreeMap so they iterate in sorted order, which
         * is how Signature Version 4 lists canonical headers; the host here comes from the same
         * source as the request URL.
         */
        fun getPreliminaryHeaders(context: Context): TreeMap<String, String> {
            val requestHeaders = TreeMap<String, String>()
            val host = getHostAndRegion(context).host
            requestHeaders.put("host", host)
            requestHeaders.put("content-type", "application/json; charset=utf-8")
            requestHeaders.put("x-amz-target", "com.amazon.paapi5.v1.ProductAdvertisingAPIv1.SearchItems")
            requestHeaders.put("content-encoding", "amz-1.0")
            return requestHeaders;
        }

        data class LookupRegion(val host: String, val region: String)

        /**
         * Returns the same host and region whatever the context, so the URL and the signer's
         * region always agree.
         */
        fun getHostAndRegion(@Suppress("UNUSED_PARAMETER") c: Context): LookupRegion {
            return LookupRegion(host = "webservices.amazon.com", region = "us-east-1")
        }
    }

    /**
     * Gson model of the search result; every field is nullable and stays null when its key is
     * absent, which is why the parser chains safe calls.
     */
    class ItemsContainer {
        @SerializedName("Items")
        var items: List<Item>? = null
        @SerializedName("SearchURL")
        var searchUrl: String? = null
    }

    class Item {
        @SerializedName("ItemInfo")
        var itemInfo: ItemInfo? = null
        @SerializedName("Images")
        var images: Images? = null
        @SerializedName("DetailPageURL")
        var detailPageUrl: String? = null
        @SerializedName("Offers")
        var offers: Listings? = null
    }

    class Images {
        @SerializedName("Primary")
        var primary: Primary? = null
    }

    class Primary {
        @SerializedName("Small")
        var small: Small? = null
    }

    class Small {
        @SerializedName("URL")
        var url: String? = null
    }

    class Listings {
        @SerializedName("Listings")
        var listings: List<Listing>? = null
    }

    class Listing {
        @SerializedName("Price")
        var price: Price? = null
    }

    class Price {
        @SerializedName("Amount")
        var price: Double? = null
        @SerializedName("Currency")
        var currency: String? = null
    }

    class ItemInfo {
        @SerializedName("Title")
        var title: Title? = null
    }

    class Title {
        @SerializedName("DisplayValue")
        var displayValue: String? = null
    }

    class AmazonJsonResponse {
        @SerializedName("SearchResult")
        var searchResult: ItemsContainer? = null
    }

    /**
     * Adapts the parsed fields to ProductLookupResponse; status and search URL are set on the base
     * class in init rather than overridden.
     */
    class AmazonProductLookupResponse(
        val amazonDescription: String,
        val amazonCurrencyAmount: Double?,
        val amazonCurrencyType: String,
        val amazonProductUrl: String,
        val amazonThumbnailImageUrl: String,
        val amazonInStock: Boolean,
        amazonStatus: Status,
        searchUrl: String?):ProductLookupResponse() {

        override val formattedPrice: String get() = getCurrencyString(amazonCurrencyAmount, amazonCurrencyType)
        override val productUrl: String get() = amazonProductUrl
        override val description: String get() = amazonDescription
        override val thumbnailImageUrl: String get() = amazonThumbnailImageUrl
        override val inStock: Boolean get() = amazonInStock

        init {
            status = amazonStatus
            this.searchUrl = searchUrl
        }
    }

    val auth: AWSV4Auth

    override fun parseNetworkResponse(response: NetworkResponse):
            Response<AmazonProductLookupResponse> {

        // The following code operates under two assumptions: that the first item returned
        // is the item we're looking for and that the first item returned has the price
        // the user is looking for.

        val rawResponseString = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers)))
        Log.e(TAG, "### raw=$rawResponseString")

        val fullResponse = Gson().fromJson(rawResponseString, AmazonJsonResponse::class.java)

        val firstItem = fullResponse.searchResult?.items?.firstOrNull()

        val description = firstItem?.itemInfo?.title?.displayValue ?: ""
        val imageUrl = firstItem?.images?.primary?.small?.url ?: ""
        // Price and currency both come from the first listing; a missing price stays null, while a
        // missing currency becomes USD.
        val price = firstItem?.offers?.listings?.firstOrNull()?.price?.price
        val priceCurrency = firstItem?.offers?.listings?.firstOrNull()?.price?.currency ?: "USD"
        // A missing detail page falls back to the search results page, then to an empty string.
        val productPageUrl = firstItem?.detailPageUrl ?: fullResponse.searchResult?.searchUrl ?: ""

        // Status depends only on whether any item came back: an empty or missing Items list gives
        // NOT_FOUND with an empty title and image, and inStock is true in both cases.
        val isAvailable = !fullResponse.searchResult?.items.isNullOrEmpty()
        val amazonProductLookupResponse = AmazonProductLookupResponse(
                amazonDescription = description,
                amazonCurrencyAmount = price,
                amazonCurrencyType = priceCurrency,
                amazonProductUrl = productPageUrl,
                amazonThumbnailImageUrl = imageUrl,
                amazonInStock = true,
                amazonStatus = if (isAvailable) { Status.SUCCESS } else { Status.NOT_FOUND },
                searchUrl = fullResponse.searchResult?.searchUrl
        )
        return Response.success(amazonProductLookupResponse,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Keys the cache on the product id alone with an amz prefix, e.g. 012345 becomes amz012345, so
     * the offers flag plays no part in it.
     */
    override fun getCacheKey(): String {
        return "amz" + productId
    }

    override fun deliverResponse(response: AmazonProductLookupResponse) {
        listener.onResponse(response)
    }

    /**
     * Volley sends the signer's headers as the full header set, so the request carries the
     * signature computed from the payload in init.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return auth.headers
    }

    /**
     * The signer gets the same PATH, region and payload as the request itself; because a Signature
     * Version 4 signature covers the body, both must come from getPayload with identical arguments
     * or the service rejects the request.
     */
    init {
        auth = AWSV4Auth.Builder(PreferencesTracker.getAmazonAccessKeyId(context),
                PreferencesTracker.getAmazonSecretKey(context))
                .path(PATH)
                .region(getHostAndRegion(context).region)
                .service("ProductAdvertisingAPI")
                .httpMethodName("POST")
                .setHeadersTreeMap(getPreliminaryHeaders(context))
                .payload(getPayload(context, productId, amazonOnlyOffers))
                .build()
    }
}
