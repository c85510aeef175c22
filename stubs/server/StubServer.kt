/*
 * Stand-in for the servers that the app calls and that can't be reached here: the remote config
 * JSON, Amazon's Product Advertising API (searchitems), Walmart's affiliate items API, eBay's OAuth
 * token and Browse item_summary search, Target's plp_search_v2, Kroger's OAuth token and products
 * API, and the product images. One HTTP server on 127.0.0.1 answers them all from a small
 * catalogue (catalogue.json beside this file, or the file that the system property stub.catalogue
 * or the environment variable STUB_CATALOGUE names). It finds the product by the code in each
 * request, answers a miss in each API's own empty or 404 form, and requires the tokens it issued
 * where the API does. The app reaches it through a Volley HurlStack whose UrlRewriter
 * (urlRewriter) points the fixed hosts at it.
 */
package stubs.server

import com.android.volley.toolbox.HurlStack
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class StubServer(private val catalogue: JsonObject = loadCatalogue()) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val issuedTokens = ConcurrentHashMap.newKeySet<String>()
    private val tokenCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val products = catalogue.getAsJsonArray("products").map { it.asJsonObject }

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** Points any https://host/path?query at this server, keeping the path and query. */
    val urlRewriter = HurlStack.UrlRewriter { url ->
        val uri = URI(url)
        // Only https URLs are redirected, and their host is dropped, so requests to every https
        // host reach this one server and are told apart by path alone; plain http URLs pass
        // through unchanged.
        if (uri.scheme == "https") baseUrl + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "") else url
    }

    init {
        route("/app-config/config-v1.json") { json(it, 200, catalogue.getAsJsonObject("config")) }
        route("/paapi5/searchitems", ::amazonSearchItems)
        route("/api-proxy/service/affil/product/v2/items", ::walmartItems)
        route("/identity/v1/oauth2/token") { issueToken(it, "ebay", 7200) }
        route("/buy/browse/v1/item_summary/search", ::ebaySearch)
        route("/redsky_aggregations/v1/web/plp_search_v2", ::targetSearch)
        route("/v1/connect/oauth2/token") { issueToken(it, "kroger", 1800) }
        route("/v1/products", ::krogerProducts)
        route("/images/", ::image)
    }

    fun start(): StubServer {
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
    }

    /** How many tokens this server has issued for "ebay" or "kroger". */
    fun tokensIssued(api: String) = tokenCounts[api]?.get() ?: 0

    private fun route(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            try {
                handler(exchange)
            } catch (e: Exception) {
                json(exchange, 500, JsonObject().apply { addProperty("error", e.toString()) })
            } finally {
                exchange.close()
            }
        }
    }

    private fun amazonSearchItems(exchange: HttpExchange) {
        val accessKey = catalogue.getAsJsonObject("config").get("amzn_access_key_id").asString
        val authorization = exchange.requestHeaders.getFirst("Authorization") ?: ""
        // Only the header's form is checked here: the credential must name the catalogue's access
        // key and a Signature part must be present, but the signature itself is not verified as
        // the real service verifies it.
        if (!authorization.startsWith("AWS4-HMAC-SHA256 Credential=$accessKey/") || !authorization.contains("Signature=")) {
            return json(exchange, 401, errors("Errors", "UnrecognizedClient", "The Access Key ID or security token included in the request is invalid."))
        }
        val request = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
        val keywords = request.get("Keywords")?.asString ?: ""
        val offer = find(keywords, "amazon")
            ?: return json(exchange, 200, errors("Errors", "NoResults", "No results found for your request."))
        val (product, retailer) = offer
        val searchUrl = "https://www.amazon.com/s?k=$keywords"
        json(exchange, 200, obj(
            "SearchResult" to obj(
                "SearchURL" to searchUrl,
                "Items" to listOf(obj(
                    "DetailPageURL" to "https://www.amazon.com/dp/${product.upc()}",
                    "ItemInfo" to obj("Title" to obj("DisplayValue" to retailer.name())),
                    "Images" to obj("Primary" to obj("Small" to obj("URL" to imageUrl(product)))),
                    "Offers" to obj("Listings" to listOf(obj("Price" to obj("Amount" to retailer.price(), "Currency" to "USD"))))
                ))
            )))
    }

    private fun walmartItems(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        // Any non-empty consumer id and signature headers pass; the signature is not verified.
        if (headers.getFirst("WM_CONSUMER.ID").isNullOrEmpty() || headers.getFirst("WM_SEC.AUTH_SIGNATURE").isNullOrEmpty()) {
            return json(exchange, 401, errors("errors", "401", "Unauthorized: the request is not signed"))
        }
        val (product, retailer) = find(query(exchange)["upc"], "walmart")
            ?: return json(exchange, 404, errors("errors", "4002", "No item found for the given UPC"))
        json(exchange, 200, obj("items" to listOf(obj(
            "name" to retailer.name(),
            "salePrice" to retailer.price(),
            "productTrackingUrl" to "https://www.walmart.com/ip/${product.upc()}",
            "mediumImage" to imageUrl(product),
            "stock" to if (retailer.inStock()) "Available" else "Not available"
        ))))
    }

    private fun issueToken(exchange: HttpExchange, api: String, expiresIn: Int) {
        val body = exchange.requestBody.readBytes().decodeToString()
        // Any Basic credentials are accepted; only the method, the Basic scheme and the grant type
        // are checked.
        if (exchange.requestMethod != "POST" ||
            exchange.requestHeaders.getFirst("Authorization")?.startsWith("Basic ") != true ||
            !body.contains("grant_type=client_credentials")) {
            return json(exchange, 401, obj("error" to "invalid_client"))
        }
        val token = "$api-" + UUID.randomUUID()
        issuedTokens.add(token)
        tokenCounts.getOrPut(api) { AtomicInteger() }.incrementAndGet()
        json(exchange, 200, obj("access_token" to token, "expires_in" to expiresIn, "token_type" to "bearer"))
    }

    private fun hasIssuedBearer(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in issuedTokens

    private fun ebaySearch(exchange: HttpExchange) {
        if (!hasIssuedBearer(exchange)) {
            return json(exchange, 401, errors("errors", "1001", "Invalid access token"))
        }
        val (product, retailer) = find(query(exchange)["q"], "ebay")
            ?: return json(exchange, 200, obj("total" to 0, "limit" to 1))
        val itemUrl = "https://www.ebay.com/itm/${product.upc()}"
        json(exchange, 200, obj("total" to 1, "limit" to 1, "itemSummaries" to listOf(obj(
            "title" to retailer.name(),
            "price" to obj("value" to "%.2f".format(Locale.US, retailer.price()), "currency" to "USD"),
            "image" to obj("imageUrl" to imageUrl(product)),
            "itemWebUrl" to itemUrl,
            "itemAffiliateWebUrl" to "$itemUrl?mkcid=1&mkrid=711-53200-19255-0&campid=STUB"
        ))))
    }

    private fun targetSearch(exchange: HttpExchange) {
        val query = query(exchange)
        // Any non-empty key is accepted.
        if (query["key"].isNullOrEmpty()) {
            return json(exchange, 401, errors("errors", "401", "Missing API key"))
        }
        val found = find(query["keyword"], "target")
        val products = found?.let { (product, retailer) ->
            listOf(obj("tcin" to product.upc().takeLast(8), "item" to obj(
                "product_description" to obj("title" to retailer.name()),
                "enrichment" to obj(
                    "buy_url" to "/p/-/A-${product.upc().takeLast(8)}",
                    "image_info" to obj("primary_image" to obj("url" to imageUrl(product)))),
                "price" to obj("current_retail" to retailer.price(), "formatted_current_price" to "$%.2f".format(Locale.US, retailer.price())),
                "available_to_promise_network" to obj("availability_status" to if (retailer.inStock()) "IN_STOCK" else "OUT_OF_STOCK")
            )))
        } ?: emptyList()
        json(exchange, 200, obj("data" to obj("search" to obj("products" to products))))
    }

    private fun krogerProducts(exchange: HttpExchange) {
        if (!hasIssuedBearer(exchange)) {
            return json(exchange, 401, obj("error" to "invalid_token"))
        }
        // Kroger's UPCs are 13 digits without the check digit.
        val term = query(exchange)["filter.term"] ?: ""
        val product = products.firstOrNull { it.has("kroger") && it.upc().dropLast(1).padStart(13, '0') == term }
            ?: return json(exchange, 200, obj("data" to emptyList<Any>()))
        val retailer = product.getAsJsonObject("kroger")
        json(exchange, 200, obj("data" to listOf(obj(
            "productId" to term,
            "upc" to term,
            "brand" to product.get("brand")?.asString,
            "description" to retailer.name(),
            "items" to listOf(obj("itemId" to term, "price" to obj(
                "regular" to retailer.price(),
                "promo" to (retailer.get("promo")?.asDouble ?: 0.0)))),
            "images" to listOf(obj("perspective" to "front", "sizes" to listOf(obj("size" to "medium", "url" to imageUrl(product)))))
        ))))
    }

    private fun image(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfterLast('/')
        val bytes = StubServer::class.java.getResourceAsStream("/images/$name")?.use { it.readBytes() }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun find(code: String?, retailer: String): Pair<JsonObject, JsonObject>? =
        products.firstOrNull { it.upc() == code && it.has(retailer) }?.let { it to it.getAsJsonObject(retailer) }

    private fun imageUrl(product: JsonObject) = "$baseUrl/images/" + product.get("image").asString

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun json(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun JsonObject.upc() = get("upc").asString
    private fun JsonObject.name() = get("name").asString
    private fun JsonObject.price() = get("price").asDouble
    private fun JsonObject.inStock() = get("inStock")?.asBoolean ?: true

    companion object {
        private val gson = Gson()

        private fun obj(vararg entries: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*entries)

        private fun errors(key: String, code: String, message: String) =
            obj(key to listOf(obj("Code" to code, "Message" to message)))

        fun loadCatalogue(): JsonObject {
            val path = System.getProperty("stub.catalogue") ?: System.getenv("STUB_CATALOGUE")
            val text = if (path != null) File(path).readText()
            else StubServer::class.java.getResourceAsStream("/catalogue.json")!!.use { it.readBytes().decodeToString() }
            return JsonParser.parseString(text).asJsonObject
        }
    }
}
