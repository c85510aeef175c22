/*
 * Runs the scanning screen. Camera preview frames go one at a time to a single background thread,
 * which decodes the luminance plane, and the result comes back through a main-thread Handler. A
 * hit is written to the history, shown in the result view and passed to startSearch. Decoding then
 * stays off until restartPreviewAfterDelay turns it back on. The camera opens only when the
 * permission extra is true and the preview surface exists, from whichever of onResume or
 * surfaceCreated comes second, and is released in onPause. A code picked on the history screen
 * takes the same show-and-search path but adds no history row.
 */
package com.google.zxing.client.android

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.client.android.history.HistoryActivity
import com.google.zxing.client.android.history.HistoryManager
import com.google.zxing.common.HybridBinarizer
import com.pellafen.shared.AdmobAdsActivity
import com.syvanex.scanner.R
import com.syvanex.scanner.StartupActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The scanner screen: shows the camera preview, decodes its frames off the UI thread, records
 * each scan in the history and hands the code to startSearch. Subclasses set the layout in
 * setUpView; it must hold R.id.preview_view, R.id.status_view and R.id.result_view.
 */
@Suppress("DEPRECATION")
open class CaptureActivity : AdmobAdsActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Opened in onCreate and closed in onDestroy, so it is usable only between those two calls.
     */
    lateinit var historyManager: HistoryManager

    private lateinit var mStatusView: TextView
    private lateinit var mResultView: TextView
    private lateinit var mPreviewView: SurfaceView
    /**
     * Non-null only between a successful openCamera and the next closeCamera; that lets openCamera
     * return early when called twice.
     */
    private var mCamera: Camera? = null
    /**
     * Tracks whether the preview surface exists, so onResume does not try to open the camera
     * before surfaceCreated has run.
     */
    private var mHasSurface = false

    /** True while frames are wanted; false from a result until restartPreviewAfterDelay. */
    private var mIsDecoding = true
    /**
     * Read and written only on the main thread. It is set in onPreviewFrame and cleared in the
     * Handler post, so at most one frame waits for or runs on the decode thread at a time.
     */
    private var mIsFrameBeingDecoded = false
    /**
     * Used only from decode, which runs on the single decode thread, so two threads never use it
     * at once.
     */
    private val mReader = MultiFormatReader()
    /**
     * One thread, so frames are decoded in order and never in parallel.
     */
    private val mDecodeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Brings decode results and the delayed restart back to the main thread, where the views and
     * both flags are touched.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // Must come first: the findViewById calls below need the layout that the subclass sets
        // here.
        setUpView()
        historyManager = HistoryManager(this)
        mStatusView = findViewById(R.id.status_view)
        mResultView = findViewById(R.id.result_view)
        mPreviewView = findViewById(R.id.preview_view)
        mPreviewView.holder.addCallback(this)
    }

    /**
     * Sets the content view.
     */
    open fun setUpView() {}

    override fun onResume() {
        super.onResume()
        // A missing extra counts as no permission, so the camera is not opened and the denied
        // message is shown.
        if (!intent.getBooleanExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, false)) {
            mStatusView.setText(R.string.msg_camera_permission_denied)
        } else if (mHasSurface) {
            // If the surface is not ready yet, surfaceCreated opens the camera instead.
            openCamera(mPreviewView.holder)
        }
    }

    override fun onPause() {
        // Releases the camera while this screen is not in front; onResume or surfaceCreated opens
        // it again.
        closeCamera()
        super.onPause()
    }

    override fun onDestroy() {
        // shutdownNow drops queued frames and tries to interrupt a decode that is running.
        mDecodeExecutor.shutdownNow()
        historyManager.close()
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        mHasSurface = true
        if (intent.getBooleanExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, false)) {
            openCamera(holder)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mHasSurface = false
    }

    private fun openCamera(holder: SurfaceHolder) {
        // onResume and surfaceCreated can both call this; the check keeps a second Camera.open
        // from running while one is held.
        if (mCamera != null) {
            return
        }
        try {
            // Camera.open() returns null on a device with no back-facing camera; the screen then
            // shows no preview and no message.
            val camera = Camera.open() ?: return
            // Rotates only what is shown. The bytes passed to onPreviewFrame keep the sensor's
            // orientation, and decode reads them as they are.
            camera.setDisplayOrientation(90)
            camera.setPreviewDisplay(holder)
            camera.setPreviewCallback(this)
            camera.startPreview()
            // Stored only after every setup step has succeeded.
            mCamera = camera
        } catch (e: Exception) {
            Log.e(TAG, "Could not open the camera", e)
            mStatusView.setText(R.string.msg_camera_unavailable)
        }
    }

    private fun closeCamera() {
        mCamera?.let {
            // The callback is removed before release so that no frame arrives for a released
            // camera.
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        mCamera = null
    }

    /**
     * Decodes one frame at a time; frames that arrive while one is decoding are dropped.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames that arrive while a result is shown, or while the previous frame is still
        // decoding, are dropped rather than queued.
        if (!mIsDecoding || mIsFrameBeingDecoded) {
            return
        }
        // Read here on the main thread, so the decode thread never touches the Camera object.
        val size = camera.parameters.previewSize
        mIsFrameBeingDecoded = true
        mDecodeExecutor.execute {
            val result = decode(data, size.width, size.height)
            mHandler.post {
                // Cleared on the main thread even when no code was found, so the next frame can be
                // taken.
                mIsFrameBeingDecoded = false
                // mIsDecoding is checked again because a history pick may have stopped decoding
                // while this frame was on the decode thread; such a late result is dropped.
                if (result != null && mIsDecoding) {
                    handleDecode(result)
                }
            }
        }
    }

    private fun decode(data: ByteArray, width: Int, height: Int): Result? {
        // In the NV21 preview format the first width*height bytes are the luminance plane, and
        // this source reads only those. For example, a 640x480 frame gives 307200 bytes, and the
        // whole frame is searched with no crop.
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        return try {
            mReader.decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            // Finding no code in a frame is the normal case, not an error; null tells the caller
            // to wait for the next frame.
            null
        } finally {
            // Runs after success and failure alike, so state from one frame does not carry into
            // the next.
            mReader.reset()
        }
    }

    private fun handleDecode(result: Result) {
        // Only fresh scans are added here; codes picked again from the history skip this step.
        historyManager.addHistoryItem(result)
        showResultAndSearch(result.text, result.barcodeFormat.toString())
    }

    /**
     * Stops decoding, shows the code and searches it.
     */
    private fun showResultAndSearch(code: String, format: String?) {
        // Stops frame handling until restartPreviewAfterDelay sets it back.
        mIsDecoding = false
        mStatusView.visibility = View.GONE
        mResultView.text = code
        mResultView.visibility = View.VISIBLE
        startSearch(code, isProductCode(format))
    }

    /**
     * Looks the scanned code up. productIdIsUPC is true for UPC and EAN codes.
     */
    open fun startSearch(productId: String, productIdIsUPC: Boolean) {}

    /**
     * Back to the scanning state: the result is hidden and the prompt shown.
     */
    open fun resetStatusView() {
        mResultView.visibility = View.GONE
        mResultView.text = ""
        mStatusView.setText(R.string.msg_default_status)
        mStatusView.visibility = View.VISIBLE
    }

    /**
     * After the delay, shows the scanning state and decodes frames again.
     */
    fun restartPreviewAfterDelay(delayMs: Long) {
        // Only this post turns decoding back on. The status view is reset first, so the prompt is
        // back before frames are taken again.
        mHandler.postDelayed({
            resetStatusView()
            mIsDecoding = true
        }, delayMs)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled history screen, or one finished without data, leaves the current state as it
        // is.
        if (requestCode == HISTORY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            val code = data.getStringExtra(HistoryActivity.EXTRA_CODE) ?: return
            // The format extra may be null, which isProductCode treats as not a product code.
            showResultAndSearch(code, data.getStringExtra(HistoryActivity.EXTRA_FORMAT))
        }
    }

    companion object {
        private val TAG = CaptureActivity::class.java.simpleName
        /**
         * History results are handled in onActivityResult only under this request code.
         */
        const val HISTORY_REQUEST_CODE = 47820
        /**
         * Holds the enum names as strings, because formats arrive both from a Result and as
         * strings from the history database.
         */
        private val PRODUCT_FORMATS = setOf(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13)
            .map { it.toString() }

        /**
         * Example: "UPC_A" and "EAN_13" are product codes; "QR_CODE" and null are not.
         */
        fun isProductCode(format: String?) = format in PRODUCT_FORMATS
    }
}
