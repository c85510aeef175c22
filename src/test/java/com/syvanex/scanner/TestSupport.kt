package com.syvanex.scanner

import android.content.Context
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.SurfaceView
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.client.android.CaptureActivity
import com.pellafen.shared.AdsActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSurfaceView
import stubs.server.StubServer

val context: Context
    get() = RuntimeEnvironment.getApplication()

/** Process-wide state that outlives an activity, as a new process would have it. */
fun resetAppState() {
    AdsActivity.mIsBillingAvailable = null
    AdsActivity.mIsAdvertisingDisabled = null
    AdsActivity.mShouldWaitBeforeShowingNextInterstitial = false
    AdsActivity.mShouldBeginShowingInterstitialAds = false
    AdsActivity.mInterstitialCountThisSession = 0
    AdsActivity.adRemovalPrice = null
    AdsActivity.mBillingHelper = null
    BillingClient.resetForTesting()
    PreferencesTracker.sharedPreferences = null
    VolleySingleton.resetForTesting()
}

/** Starts the stub server and points the app's fixed hosts at it, over a network with internet. */
fun startStubServer(): StubServer {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    val server = StubServer().start()
    VolleySingleton.resetForTesting()
    VolleySingleton.sQueueFactory = { Volley.newRequestQueue(it, HurlStack(server.urlRewriter)) }
    return server
}

/** Runs the main looper until the condition holds, as answers arrive from other threads. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(20)
    }
}

/** The device creating the preview surface. */
fun createPreviewSurface(activity: CaptureActivity) {
    val view = activity.findViewById<SurfaceView>(R.id.preview_view)
    val holder = (shadowOf(view) as ShadowSurfaceView).fakeSurfaceHolder
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
}

fun cameraOf(activity: CaptureActivity): Camera? =
    CaptureActivity::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(activity) as Camera?

/** A 640x480 NV21 preview frame whose luminance shows the code as a barcode, or nothing. */
fun previewFrame(code: String?, format: BarcodeFormat = BarcodeFormat.EAN_13): ByteArray {
    val width = 640
    val height = 480
    val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xFF.toByte() else 0x80.toByte() }
    if (code != null) {
        val size = if (format == BarcodeFormat.QR_CODE) 300 else 560
        val matrix = MultiFormatWriter().encode(code, format, size, if (format == BarcodeFormat.QR_CODE) 300 else 200)
        val left = (width - matrix.width) / 2
        val top = (height - matrix.height) / 2
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix.get(x, y)) frame[(top + y) * width + left + x] = 0
        }
    }
    return frame
}

/** The clickable view that shows this text, as a person finds a row. */
fun findByText(root: android.view.View, text: String): android.view.View? {
    if (root is android.widget.TextView && root.text.toString() == text) {
        var view: android.view.View = root
        while (!view.isClickable && view.parent is android.view.View) view = view.parent as android.view.View
        return view
    }
    if (root is android.view.ViewGroup) {
        for (i in 0 until root.childCount) findByText(root.getChildAt(i), text)?.let { return it }
    }
    return null
}

/** Each test starts as a new process would, with the stub servers up. */
class StubServerRule : org.junit.rules.ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        resetAppState()
        server = startStubServer()
    }

    override fun after() = server.close()
}
