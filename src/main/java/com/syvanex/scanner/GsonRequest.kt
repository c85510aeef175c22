package com.syvanex.scanner

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException

/**
 * A Volley request whose JSON body Gson parses into [clazz]; a GET unless a method is given.
 * Subclasses add headers and a cache key.
 */
open class GsonRequest<T>(
    method: Int,
    url: String,
    private val clazz: Class<T>,
    private val listener: Response.Listener<T>,
    errorListener: Response.ErrorListener
) : Request<T>(method, url, errorListener) {

    constructor(url: String, clazz: Class<T>, listener: Response.Listener<T>, errorListener: Response.ErrorListener) :
        this(Method.GET, url, clazz, listener, errorListener)

    /**
     * The body as text, in the charset that the response headers name (ISO-8859-1 when none).
     */
    fun bodyText(response: NetworkResponse) = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers)))

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        return try {
            Response.success(Gson().fromJson(bodyText(response), clazz), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        } catch (e: JsonSyntaxException) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: T) {
        listener.onResponse(response)
    }
}
