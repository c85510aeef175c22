/*
 * Exercises the camera path of CaptureActivity and MainActivity under Robolectric. Preview frames
 * carrying a chosen barcode go through the camera shadow, are decoded, recorded in history and
 * handed to startSearch. startScanner builds MainActivity with the permission extra, then creates
 * the preview surface before any frame is sent. RecordingCaptureActivity replaces the search with
 * a list, so a test sees exactly which codes and UPC flags reach startSearch. Further tests cover
 * clearing, a missing permission and releasing the camera on pause.
 */
package com.syvanex.scanner

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.CaptureActivity
import com.google.zxing.client.android.history.HistoryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule
    val stubs = StubServerRule()

    private fun startScanner(hasPermission: Boolean = true): MainActivity {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, hasPermission)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        createPreviewSurface(activity)
        return activity
    }

    /**
     * previewFrame builds a frame for the code; a null code gives a frame with nothing to decode.
     */
    private fun scan(activity: CaptureActivity, code: String?, format: BarcodeFormat = BarcodeFormat.EAN_13) {
        shadowOf(cameraOf(activity)).invokePreviewCallback(previewFrame(code, format))
    }

    private fun resultText(activity: MainActivity) = activity.findViewById<TextView>(R.id.result_view)

    @Test
    fun aScannedBarcodeIsRecordedAndLookedUp() {
        val activity = startScanner()
        assertTrue(shadowOf(cameraOf(activity)).isPreviewing)

        // The 13-digit code is shown, starts a lookup and is stored as a single EAN_13 history
        // item.
        scan(activity, "4006381333931")
        idleUntil { resultText(activity).visibility == View.VISIBLE }

        assertEquals("4006381333931", resultText(activity).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.amazonCardView).visibility)
        val history = HistoryManager(activity).buildHistoryItems()
        assertEquals(listOf("4006381333931"), history.map { it.text })
        assertEquals("EAN_13", history.single().format)
    }

    @Test
    fun onlyProductCodesAreSearchedAsUpcAndBlankFramesChangeNothing() {
        // Uses the recording subclass, so startSearch only records its arguments.
        val intent = Intent(context, RecordingCaptureActivity::class.java)
            .putExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, true)
        val activity = Robolectric.buildActivity(RecordingCaptureActivity::class.java, intent).setup().get()
        createPreviewSurface(activity)

        // A blank frame records no search and no history.
        scan(activity, null)
        Thread.sleep(300)
        idleUntil { true }
        assertEquals(emptyList<Pair<String, Boolean>>(), activity.searches)
        assertEquals(emptyList<String>(), activity.historyManager.buildHistoryItems().map { it.text })

        scan(activity, "5000112637922")
        idleUntil { activity.searches.isNotEmpty() }
        // A result stops decoding until the preview restarts.
        scan(activity, "https://example.com/menu", BarcodeFormat.QR_CODE)
        Thread.sleep(300)
        idleUntil { true }
        assertEquals(listOf("5000112637922" to true), activity.searches)

        // Restarting the preview resumes decoding; the URL then reaches startSearch with the UPC
        // flag false, while the product code had true.
        activity.restartPreviewAfterDelay(0L)
        idleUntil { true }
        scan(activity, "https://example.com/menu", BarcodeFormat.QR_CODE)
        idleUntil { activity.searches.size == 2 }
        assertEquals("https://example.com/menu" to false, activity.searches[1])
    }

    @Test
    fun clearReturnsToScanning() {
        val activity = startScanner()
        scan(activity, "4006381333931")
        idleUntil { resultText(activity).visibility == View.VISIBLE }

        // Clearing hides the result and cards and shows the status line, after which a UPC_A frame
        // is decoded again.
        activity.onClearButtonClick(activity.findViewById(R.id.amazonCardView))
        idleUntil { true }
        assertEquals(View.GONE, resultText(activity).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.status_view).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.amazonCardView).visibility)

        scan(activity, "012345678905", BarcodeFormat.UPC_A)
        idleUntil { resultText(activity).text.toString() == "012345678905" }
    }

    @Test
    fun withoutThePermissionNoCameraOpens() {
        // Without the permission no camera is opened, and the status line says so.
        val activity = startScanner(hasPermission = false)
        assertNull(cameraOf(activity))
        assertEquals(context.getString(R.string.msg_camera_permission_denied),
            activity.findViewById<TextView>(R.id.status_view).text.toString())
    }

    @Test
    fun theCameraIsReleasedOnPause() {
        // Pausing releases the camera and drops the reference to it; resuming opens a new,
        // unreleased camera.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)
            .putExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, true)).setup()
        createPreviewSurface(controller.get())
        val camera = cameraOf(controller.get())
        controller.pause()
        assertTrue(shadowOf(camera).isReleased)
        assertNull(cameraOf(controller.get()))
        controller.resume()
        assertFalse(shadowOf(cameraOf(controller.get())).isReleased)
    }
}

/** The scanner screen with MainActivity's layout, recording what it hands to startSearch. */
class RecordingCaptureActivity : CaptureActivity() {
    /**
     * Each call appends its (productId, productIdIsUPC) pair in order.
     */
    val searches = mutableListOf<Pair<String, Boolean>>()

    /**
     * Uses MainActivity's layout, so the same views exist as in MainActivity.
     */
    override fun setUpView() = setContentView(R.layout.activity_main)

    /**
     * Does not call the super method, so no lookup starts.
     */
    override fun startSearch(productId: String, productIdIsUPC: Boolean) {
        searches.add(productId to productIdIsUPC)
    }
}
