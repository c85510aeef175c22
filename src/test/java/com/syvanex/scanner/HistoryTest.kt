/*
 * Checks scan history as kept by HistoryManager and shown by HistoryActivity. Camera scans are
 * stored newest first along with the product name a lookup returned, and picking a row sends its
 * code back to MainActivity to search again. setUp saves a pair of remote secrets before each
 * test, which the lookups read. Scans go through Robolectric's camera shadow with a generated
 * preview frame; the intent MainActivity starts is then replayed into a real HistoryActivity, and
 * its result is fed back.
 */
package com.syvanex.scanner

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.android.history.HistoryActivity
import com.google.zxing.client.android.history.HistoryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val stubs = StubServerRule()

    @Before
    fun setUp() {
        PreferencesTracker.saveRemoteSecrets(context, RemoteSecretsPayload("AKIDSTUBEXAMPLE", "stub/secret/key/EXAMPLE"))
    }

    @Test
    fun pastScansAreListedWithTheirProductNamesAndSearchedAgain() {
        // The permission extra lets the camera open; without it no camera exists to take frames.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)
            .putExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, true)).setup().get()
        createPreviewSurface(main)
        val name = main.findViewById<TextView>(R.id.amazonProductName)
        // Twelve digits are sent as UPC_A and thirteen as EAN_13; each scan waits for that code's
        // product name, then clears back to scanning so the next frame is decoded.
        for (code in listOf("036000291452", "5000112637922")) {
            shadowOf(cameraOf(main)).invokePreviewCallback(
                previewFrame(code, if (code.length == 12) BarcodeFormat.UPC_A else BarcodeFormat.EAN_13))
            idleUntil { name.text.startsWith(if (code.length == 12) "Morning" else "Greenleaf") }
            main.onClearButtonClick(name)
            idleUntil { true }
        }

        main.onHistoryButtonClick(name)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(47820, request.requestCode)
        val history = Robolectric.buildActivity(HistoryActivity::class.java, request.intent).setup().get()
        val list = history.findViewById<ListView>(R.id.historyList)
        // Makes the ListView create its rows so getChildAt returns them without a real layout
        // pass.
        shadowOf(list).populateItems()
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(android.R.id.text1).text.toString() }
        // Newest first; the name is the last that a retailer gave.
        assertEquals(2, rows.size)
        assertTrue(rows[0], rows[0].startsWith("Greenleaf Green Tea"))
        assertTrue(rows[1], rows[1].startsWith("Morning Crunch Honey Oat Cereal"))

        // Index 1 is the older cereal scan; its RESULT_OK reply, fed to MainActivity, searches
        // that code again, as the name and result view then show.
        shadowOf(list).performItemClick(1)
        assertEquals(Activity.RESULT_OK, shadowOf(history).resultCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(history).resultIntent)
        idleUntil { name.text.startsWith("Morning") }
        assertEquals("036000291452", main.findViewById<TextView>(R.id.result_view).text.toString())
    }

    @Test
    fun anEmptyHistorySaysSo() {
        // Started with no extras and nothing stored, the list has no rows and the empty-state view
        // is visible.
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.historyEmpty).visibility)
    }

    @Test
    fun detailsGoOnTheNewestScanOfTheCode() {
        val manager = HistoryManager(context)
        // Scans at 1000, 2000 and 3000 give the same UPC first and last; its details land only on
        // the 3000 row, which lists first, while the 1000 row keeps empty details.
        manager.addHistoryItem(Result("036000291452", null, null, BarcodeFormat.UPC_A, 1000L))
        manager.addHistoryItem(Result("5000112637922", null, null, BarcodeFormat.EAN_13, 2000L))
        manager.addHistoryItem(Result("036000291452", null, null, BarcodeFormat.UPC_A, 3000L))
        manager.addHistoryItemDetails("036000291452", "Cereal")

        assertEquals(listOf("Cereal", "", ""), manager.buildHistoryItems().map { it.details })
        assertEquals(listOf(3000L, 2000L, 1000L), manager.buildHistoryItems().map { it.timestamp })
    }
}
