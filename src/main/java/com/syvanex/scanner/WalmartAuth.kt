/*
 * Builds the signed authentication headers for the product lookup service. getWalmartHeaders fills
 * a map with the consumer id, a millisecond timestamp and the key version. canonicalize sorts
 * those entries by key and joins the trimmed values. generateSignature signs that value string
 * with SHA-256 RSA using a Base64 PKCS#8 private key, and the result is stored as one more header.
 * If any step of signing throws, the caller gets null instead of a map.
 */
package com.syvanex.scanner

import android.util.Base64
import android.util.Log
import java.io.ObjectStreamException
import java.nio.charset.Charset
import java.security.KeyRep
import java.security.PrivateKey
import java.security.Signature
import java.util.HashMap

class WalmartAuth {

    private val consumerId: String = "YOUR_CONSUMER_ID"
    private val privateKeyVersion: String = "1"
    private val privateKey: String = "YOUR_PRIVATE_KEY"


    /**
     * Returns the sorted, trimmed keys joined by ';' and their trimmed values joined by newlines
     */
    private fun canonicalize(requestMap: Map<String, String>): Array<String> {
        val canonical = StringBuffer()
        val signedHeaders = StringBuffer()
        var c: Char

        // Sorting uses natural String order on the untrimmed keys, so the three headers here come
        // out as consumer id, timestamp, then key version.
        val sortedMap = requestMap.toSortedMap()

        for ((key, value) in sortedMap) {
            var start = 0
            var end = key.length - 1
            var trimPhase = 0
            var isTrimmable: Boolean

            // Drops every character with code <= 0x20 from both ends. Phase 0 moves start forward,
            // then the loop moves end back. An empty or all-blank key ends as "".
            while (start <= end) {
                // In phase 0 the loop reads from the front and in phase 1 from the back. Because
                // it breaks on the first kept character from the back, it keeps inner spaces. For
                // example, " a b " becomes "a b".
                c = key[if (trimPhase == 0) start else end]
                isTrimmable = c.code <= 0x20
                when (trimPhase) {
                    0 -> if (!isTrimmable) trimPhase = 1 else start++
                    else -> if (!isTrimmable) break else end--
                }
            }

            // For " a ", start ends at 1 and end at 1, so the inclusive end needs the +1 here.
            val keyStr = key.subSequence(start, end + 1).toString()
            signedHeaders.append(keyStr)
            signedHeaders.append(";")

            start = 0
            end = value.length - 1
            trimPhase = 0
            while (start <= end) {
                c = value[if (trimPhase == 0) start else end]
                isTrimmable = c.code <= 0x20
                when (trimPhase) {
                    0 -> if (!isTrimmable) trimPhase = 1 else start++
                    else -> if (!isTrimmable) break else end--
                }
            }
            // end was an inclusive index. subSequence needs an exclusive end.
            end += 1
            canonical.append(value.subSequence(start, end).toString())
            canonical.append("\n")
        }

        return arrayOf(signedHeaders.toString(), canonical.toString())
    }


    fun getWalmartHeaders() : Map<String, String>? {

        val requestMap: MutableMap<String, String> = HashMap()
        requestMap["WM_CONSUMER.ID"] = consumerId
        // The timestamp is in milliseconds, so the signed string changes on each call.
        requestMap["WM_CONSUMER.INTIMESTAMP"] = System.currentTimeMillis().toString()
        requestMap["WM_SEC.KEY_VERSION"] = privateKeyVersion

        // Only index 1, the value string, is signed. Its trailing newline after the last value is
        // part of the signed bytes.
        val signatureData = canonicalize(requestMap)
        // Any exception is caught and turned into null, so a Base64 or key-parsing failure from
        // generateSignature does not reach the caller.
        return try {
            requestMap["WM_SEC.AUTH_SIGNATURE"] = generateSignature(privateKey, signatureData[1])
            requestMap
        } catch (e: Exception) {
            Log.e("WalmartAuth", "Caught exception trying to create signature")
            null
        }
    }


    @Throws(Exception::class)
    private fun generateSignature(providedKey: String, canonicalized: String): String {
        val signature = Signature.getInstance("SHA256WithRSA")

        // A KeyRep of type PRIVATE in format PKCS#8 resolves through KeyFactory with a
        // PKCS8EncodedKeySpec for the given algorithm.
        val privateKey = ServiceKeyRep(KeyRep.Type.PRIVATE, "RSA", "PKCS#8", Base64.decode(providedKey, Base64.DEFAULT))
            .readResolve() as PrivateKey

        signature.initSign(privateKey)

        signature.update(canonicalized.toByteArray(Charset.forName("UTF-8")))

        // NO_WRAP keeps the encoded signature on one line, because a header value cannot carry
        // line breaks.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }


    internal class ServiceKeyRep(type: KeyRep.Type?, algorithm: String?, format: String?, encoded: ByteArray?) :
        KeyRep(type, algorithm, format, encoded) {

        /**
         * Resolve the Key object.
         *
         * @return the resolved Key object
         *
         * @throws ObjectStreamException if the Key could not be resolved
         */
        @Throws(ObjectStreamException::class)
        public override fun readResolve(): Any {
            // KeyRep declares readResolve as protected. This override widens it to public so
            // generateSignature can call it directly.
            return super.readResolve()
        }

         companion object {

            private const val serialVersionUID = -5678340660431987616L

        }
    }

}
