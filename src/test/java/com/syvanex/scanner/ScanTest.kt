package com.syvanex.scanner

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.CaptureActivity
import com.google.zxing.client.android.history.HistoryManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        resetAppState()
        server = startStubServer()
    }

    @After
    fun tearDown() = server.close()

    private fun startScanner(hasPermission: Boolean = true): MainActivity {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, hasPermission)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        createPreviewSurface(activity)
        return activity
    }

    private fun scan(activity: CaptureActivity, code: String?, format: BarcodeFormat = BarcodeFormat.EAN_13) {
        shadowOf(cameraOf(activity)).invokePreviewCallback(previewFrame(code, format))
    }

    private fun resultText(activity: MainActivity) = activity.findViewById<TextView>(R.id.result_view)

    @Test
    fun aScannedBarcodeIsRecordedAndLookedUp() {
        val activity = startScanner()
        assertTrue(shadowOf(cameraOf(activity)).isPreviewing)

        scan(activity, "4006381333931")
        idleUntil { resultText(activity).visibility == View.VISIBLE }

        assertEquals("4006381333931", resultText(activity).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.amazonCardView).visibility)
        val history = HistoryManager(activity).buildHistoryItems()
        assertEquals(listOf("4006381333931"), history.map { it.text })
        assertEquals("EAN_13", history.single().format)
    }
}
