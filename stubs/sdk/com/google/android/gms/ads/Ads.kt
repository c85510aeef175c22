/*
 * Stand-in for the mobile ads SDK (com.google.android.gms.ads), which no registry here serves. It
 * holds only the members the app calls and serves no real ads: a banner load fills the view with a
 * plain placeholder, a solid box with the word "Ad", and reports it loaded.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

internal val mainHandler = Handler(Looper.getMainLooper())

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** An anchored banner is the full width and about a seventh as tall, 50 to 90 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width / 7).coerceIn(50, 90))
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        mainHandler.post { listener.onInitializationComplete() }
    }

    /** Placeholder ads make no sound and have no test devices: nothing to set. */
    @JvmStatic
    fun setAppMuted(muted: Boolean) {}

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {}
}

open class AdListener {
    open fun onAdLoaded() {}
}

open class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var adListener: AdListener? = null
    private var adSize: AdSize? = null
    private var adUnitId: String? = null
    var isLoaded = false
        private set
    private val boxPaint = Paint().apply { color = Color.rgb(255, 193, 7) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = 18 * resources.displayMetrics.density
    }

    fun setAdSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    fun setAdUnitId(id: String) {
        adUnitId = id
    }

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    /** The placeholder "loads" on the next main-thread turn, as a real load answers later. */
    fun loadAd(request: AdRequest) {
        mainHandler.post {
            isLoaded = true
            invalidate()
            adListener?.onAdLoaded()
        }
    }

    fun pause() {}
    fun resume() {}
    fun destroy() {
        adListener = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = ((adSize?.height ?: 50) * resources.displayMetrics.density).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (!isLoaded) return
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), boxPaint)
        canvas.drawText("Ad", width / 2f, height / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
    }
}
