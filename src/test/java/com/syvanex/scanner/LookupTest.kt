/*
 * Runs full searches in MainActivity and reads the retailer cards back: names, prices, stock
 * markers, the link each card opens, the share intent, and clearing. setUp stores remote secrets
 * and starts the activity before every test, so each test begins on an idle screen. progressDone
 * is the usual wait point, true once all four listed progress bars are gone. tap clicks a card and
 * returns the URL of the activity it started. Other tests cover a code the stubs don't know, a
 * closed server and a missing network.
 */
package com.syvanex.scanner

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LookupTest {
    @get:Rule
    val stubs = StubServerRule()
    private lateinit var main: MainActivity
    /**
     * Read on each use; it is the text a card shows when it has no product and a tap searches
     * instead.
     */
    private val tapToSearch get() = context.getString(R.string.msg_tap_to_search)

    @Before
    fun setUp() {
        PreferencesTracker.saveRemoteSecrets(context, RemoteSecretsPayload("AKIDSTUBEXAMPLE", "stub/secret/key/EXAMPLE"))
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup().get()
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun visibility(id: Int) = main.findViewById<View>(id).visibility
    /**
     * Covers four bars only; the remaining card is waited on through its own visibility.
     */
    private fun progressDone() = listOf(R.id.amazonProgressBar, R.id.walmartProgressBar, R.id.ebayProgressBar,
        R.id.targetProgressBar).all { visibility(it) == View.GONE }

    /** Taps the card and returns the URL that it opened. */
    private fun tap(id: Int): String? {
        main.findViewById<View>(id).performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so each tap reads only its
        // own; the result is null when the click started nothing.
        return shadowOf(main).nextStartedActivity?.data?.toString()
    }

    @Test
    fun aCataloguedProductFillsEveryRetailersCardAndCanBeShared() {
        main.startSearch("036000291452", true)
        idleUntil { progressDone() && visibility(R.id.krogerCardView) == View.VISIBLE }

        assertEquals("Morning Crunch Honey Oat Cereal, 18 oz", text(R.id.amazonProductName))
        assertEquals("$4.29", text(R.id.amazonPrice))
        assertEquals("Morning Crunch Honey Oat Cereal 18 oz Box", text(R.id.ebayProductName))
        assertEquals("$6.50", text(R.id.ebayPrice))
        assertEquals("Morning Crunch Honey Oat Cereal - 18oz", text(R.id.targetProductName))
        assertEquals("$4.19", text(R.id.targetPrice))
        // Out-of-stock markers show on one card only, and stay hidden on another.
        assertEquals(View.VISIBLE, visibility(R.id.targetOutOfStockTextView))
        assertEquals(View.VISIBLE, visibility(R.id.targetOutOfStockImageView))
        assertEquals(View.GONE, visibility(R.id.amazonOutOfStockTextView))
        assertEquals("Morning Crunch Honey Oat Cereal", text(R.id.krogerProductName))
        assertEquals("$3.99", text(R.id.krogerPrice))
        // Walmart's placeholder key can't sign, so its card offers a retry.
        assertEquals(tapToSearch, text(R.id.walmartProductName))
        tap(R.id.walmartCardView)
        // Tapping a failed card retries its lookup, shown by the progress bar coming back.
        assertEquals(View.VISIBLE, visibility(R.id.walmartProgressBar))

        // A found product's card links to its product page, unlike the search links used when the
        // code is not found.
        assertEquals("https://www.amazon.com/dp/036000291452", tap(R.id.amazonCardView))
        assertEquals("https://www.target.com/p/-/A-00291452", tap(R.id.targetCardView))
        main.findViewById<View>(R.id.googleCardView).performClick()
        assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(main).nextStartedActivity.action)

        // Shares only after the image has loaded, since the send intent attaches it as a PNG
        // stream.
        idleUntil { main.findViewById<ImageView>(R.id.amazonImageView).drawable != null }
        main.findViewById<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent; its text starts with the name, each link follows a
        // blank line, and the stream is a file-provider URI that can be opened.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val message = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(message, message.startsWith("Morning Crunch Honey Oat Cereal, 18 oz"))
        assertTrue(message, message.contains("\n\nhttps://www.amazon.com/dp/036000291452"))
        assertTrue(message, message.contains("\n\nhttps://www.ebay.com/itm/036000291452?mkcid=1"))
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.syvanex.scanner.fileprovider", image.authority)
        assertNotNull(main.contentResolver.openInputStream(image))

        // Clearing hides the cards and the share button again.
        main.onClearButtonClick(main.findViewById(R.id.shareButton))
        idleUntil { true }
        assertEquals(View.GONE, visibility(R.id.amazonCardView))
        assertEquals(View.GONE, visibility(R.id.shareButton))
    }

    @Test
    fun aProductNotInTheCatalogueOffersSearchesAndNoKrogerCard() {
        main.startSearch("9780140449136", true)
        idleUntil { progressDone() && text(R.id.ebayProductName).isNotEmpty() }
        // After the bars clear, a short real sleep and one more idle let late background replies
        // land before the checks.
        Thread.sleep(300)
        idleUntil { true }

        for (id in listOf(R.id.amazonProductName, R.id.walmartProductName, R.id.ebayProductName, R.id.targetProductName)) {
            assertEquals(tapToSearch, text(id))
        }
        assertEquals(View.GONE, visibility(R.id.krogerCardView))
        assertEquals(View.GONE, visibility(R.id.shareButton))
        // When nothing is found, each card falls back to a search for the code.
        assertEquals("https://www.amazon.com/gp/search?id=UTF8&keywords=9780140449136&tag=AMAZON_ASSOCIATE_TAG", tap(R.id.amazonCardView))
        assertEquals("https://www.target.com/s?searchTerm=9780140449136", tap(R.id.targetCardView))
        assertTrue(tap(R.id.ebayCardView)!!.startsWith("https://www.ebay.com/sch/i.html?_nkw=9780140449136"))
    }

    @Test
    fun unreachableServersGiveTheFailureCards() {
        // With the server closed every request fails, so the wait is given a 30_000 limit.
        stubs.server.close()
        main.startSearch("036000291452", true)
        idleUntil(30_000) { progressDone() }

        assertEquals(tapToSearch, text(R.id.amazonProductName))
        assertTrue(tap(R.id.amazonCardView)!!.startsWith("https://www.amazon.com/gp/search?"))
        assertEquals(tapToSearch, text(R.id.targetProductName))
        tap(R.id.targetCardView)
        // A failed card retries on tap, as the returning progress bar shows; the remaining card
        // stays hidden.
        assertEquals(View.VISIBLE, visibility(R.id.targetProgressBar))
        assertEquals(View.GONE, visibility(R.id.krogerCardView))
    }

    @Test
    fun withoutANetworkOnlyAToastShows() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // With no active network and no network info, startSearch stops at a toast and no card is
        // shown.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        main.startSearch("036000291452", true)

        assertEquals(context.getString(R.string.msg_no_network_connection), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, visibility(R.id.amazonCardView))
    }
}
