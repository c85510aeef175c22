/*
 * Checks the lookup plumbing without a full scan: request signing, the body an authenticated
 * request carries, reuse of OAuth tokens across searches, and how each retailer response maps to a
 * Status. Only tokensAreReusedUntilTheyExpire drives MainActivity. It counts tokens through the
 * stub server's tokensIssued, so each search must settle before the count is read.
 */
package com.syvanex.scanner

import android.content.Intent
import android.view.View
import com.syvanex.scanner.ProductLookupResponse.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class LookupRulesTest {
    @get:Rule
    val stubs = StubServerRule()

    /** AWS's Signature Version 4 test suite, "get-vanilla". */
    @Test
    fun awsSignatureMatchesTheWorkedExample() {
        // A TreeMap keeps header names sorted, which gives the host;x-amz-date order in the
        // signed-header list.
        val headers = TreeMap(mapOf("host" to "example.amazonaws.com", "x-amz-date" to "20150830T123600Z"))
        // GET on path / with these two headers and an empty payload must give exactly this
        // Authorization value; any change in how the request is canonicalised or the key is
        // derived changes the signature.
        val auth = AWSV4Auth.Builder("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY")
            .path("/").region("us-east-1").service("service").httpMethodName("GET")
            .setHeadersTreeMap(headers).payload("").build()

        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, " +
            "SignedHeaders=host;x-amz-date, " +
            "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31",
            auth.headers["Authorization"])
    }

    @Test
    fun anAmazonRequestIsSignedWithTheSavedKeysAndTheBodyItSends() {
        PreferencesTracker.saveRemoteSecrets(context, RemoteSecretsPayload("AKIDSAVED", "saved-secret"))
        // Only the headers and body are read; the request is never queued.
        val request = AmazonProductLookupRequest(context, "036000291452", false, false, {}, {})
        val headers = request.headers

        assertTrue(headers["Authorization"]!!.startsWith("AWS4-HMAC-SHA256 Credential=AKIDSAVED/"))
        // The credential scope names the region and service that the signer is set to.
        assertTrue(headers["Authorization"]!!.contains("/us-east-1/ProductAdvertisingAPI/aws4_request"))
        assertTrue(headers.containsKey("x-amz-date"))
        // The body decoded as a String must equal getPayload for the same code and flag, since the
        // signature covers the payload that is sent.
        assertEquals(AmazonProductLookupRequest.getPayload(context, "036000291452", false), String(request.body))
    }

    @Test
    fun tokensAreReusedUntilTheyExpire() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup().get()
        fun search() {
            main.startSearch("036000291452", true)
            // The next search starts only after this one's cards and progress bars have settled.
            idleUntil { main.mKrogerCardView.visibility == View.VISIBLE && main.mEbayProgressBar.visibility == View.GONE }
        }

        search()
        search()
        // Two searches issued one token each, so the second search reused the stored tokens.
        assertEquals(1, stubs.server.tokensIssued("kroger"))
        assertEquals(1, stubs.server.tokensIssued("ebay"))

        // One expiry is set a minute ahead and the other to 0, yet both get new tokens, so a token
        // due within a minute counts as expired too.
        PreferencesTracker.getPrefs(context).edit()
            .putLong(PreferencesTracker.SHARED_PREFERENCES_KROGER_OAUTH_TOKEN_EXP_KEY, System.currentTimeMillis() + 60_000)
            .putLong(PreferencesTracker.SHARED_PREFERENCES_EBAY_OAUTH_TOKEN_EXP_KEY, 0)
            .commit()
        search()
        assertEquals(2, stubs.server.tokensIssued("kroger"))
        assertEquals(2, stubs.server.tokensIssued("ebay"))
    }

    @Test
    fun statusMapping() {
        // 404 maps to not found, while 500 and a missing code both map to failure.
        assertEquals(Status.NOT_FOUND, WalmartProductLookupResponse(404).status)
        assertEquals(Status.FAILURE, WalmartProductLookupResponse(500).status)
        assertEquals(Status.FAILURE, WalmartProductLookupResponse(null).status)

        // An empty products array counts as not found rather than failure.
        val target = TargetProductLookupGsonRequest.parseTargetResponse("""{"data":{"search":{"products":[]}}}""", 0)
        assertEquals(Status.NOT_FOUND, target.status)

        val kroger = com.google.gson.Gson().fromJson(
            """{"data":[{"productId":"0003600029145","upc":"0003600029145","description":"Cereal"}]}""",
            KrogerProductLookupResponse::class.java)
        // Success needs 036000291452 to match the stored 0003600029145, the same digits without
        // the last one and left-padded with zeros; 012345678905 has no such match.
        assertEquals(Status.SUCCESS, kroger.resolveStatus("036000291452"))
        assertEquals(Status.NOT_FOUND, kroger.resolveStatus("012345678905"))
    }
}
