/*
 * Builds an AWS Signature Version 4 from the builder's settings in one pass in the constructor:
 * canonical request, string to sign, derived signing key, then signature. The only result is the
 * headers map, which the caller sends with the request.
 */
package com.syvanex.scanner

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs a request with AWS Signature Version 4 and gives the headers to send: the given ones,
 * x-amz-date and Authorization. Header names must be lowercase; the TreeMap keeps them in the
 * sorted order that the canonical request needs. An x-amz-date given by the caller is kept.
 */
class AWSV4Auth private constructor(builder: Builder) {

    /**
     * The signed headers, including x-amz-date, plus Authorization. All keys are lowercase except
     * Authorization.
     */
    val headers: MutableMap<String, String>

    class Builder(val accessKeyID: String, val secretAccessKey: String) {
        var path = "/"
        var region = ""
        var service = ""
        var httpMethodName = "GET"
        // Keys must be lowercase, since they go into the canonical request and SignedHeaders as
        // given.
        var headersTreeMap = TreeMap<String, String>()
        var payload = ""

        fun path(path: String) = apply { this.path = path }
        fun region(region: String) = apply { this.region = region }
        fun service(service: String) = apply { this.service = service }
        fun httpMethodName(name: String) = apply { httpMethodName = name }
        fun setHeadersTreeMap(headers: TreeMap<String, String>) = apply { headersTreeMap = headers }
        fun payload(payload: String) = apply { this.payload = payload }
        fun build() = AWSV4Auth(this)
    }

    init {
        // Copied so that adding x-amz-date and Authorization leaves the caller's map unchanged.
        val signedHeaderMap = TreeMap(builder.headersTreeMap)
        // The format is 8 date digits, 'T', 6 time digits and 'Z', in UTC.
        val amzDate = signedHeaderMap.getOrPut("x-amz-date") {
            SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
        }
        // The first 8 characters are the date part, which both the credential scope and the key
        // derivation use.
        val date = amzDate.substring(0, 8)
        val signedHeaders = signedHeaderMap.keys.joinToString(";")
        // Lines in order: method, path, an empty query string, each header as name:trimmed value,
        // a blank line ending the header block, the semicolon-joined names, and the hex SHA-256 of
        // the body. An empty payload is still hashed.
        val canonicalRequest = builder.httpMethodName + "\n" +
            builder.path + "\n" +
            "\n" +
            signedHeaderMap.entries.joinToString("") { "${it.key}:${it.value.trim()}\n" } + "\n" +
            signedHeaders + "\n" +
            hex(sha256(builder.payload.toByteArray()))
        val credentialScope = "$date/${builder.region}/${builder.service}/aws4_request"
        val stringToSign = "$ALGORITHM\n$amzDate\n$credentialScope\n${hex(sha256(canonicalRequest.toByteArray()))}"

        // Each HMAC step keys the next (date, then region, service and the fixed "aws4_request"),
        // so the final key is bound to that day, region and service.
        var key = ("AWS4" + builder.secretAccessKey).toByteArray()
        for (part in listOf(date, builder.region, builder.service, "aws4_request")) {
            key = hmacSha256(key, part)
        }
        val signature = hex(hmacSha256(key, stringToSign))

        headers = signedHeaderMap
        // Added after signing, so it is not among SignedHeaders.
        headers["Authorization"] = "$ALGORITHM Credential=${builder.accessKeyID}/$credentialScope, " +
            "SignedHeaders=$signedHeaders, Signature=$signature"
    }

    companion object {
        const val ALGORITHM = "AWS4-HMAC-SHA256"

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun hmacSha256(key: ByteArray, data: String): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            return mac.doFinal(data.toByteArray())
        }

        /**
         * A negative byte is formatted unsigned, so -1 gives "ff", and a 32-byte digest always
         * gives 64 lowercase hex characters.
         */
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
