/*
 * Keeps one process-wide request queue, created on first use from the application context through
 * a replaceable factory. getInstance builds the instance under double-checked locking on a
 * volatile field. Each added request gets NetworkRetry applied before it is queued.
 * cancelAllRequests never forces the queue into existence.
 */
package com.syvanex.scanner

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleySingleton private constructor(context: Context) {

    /**
     * Only the application context is kept, so the long-lived instance holds no reference to the
     * caller's own context.
     */
    private val mContext: Context = context.applicationContext
    /**
     * sQueueFactory is read when the queue is first used, not in the constructor, so a factory set
     * after getInstance still takes effect until the first request is added.
     */
    private val mRequestQueueLazy = lazy { sQueueFactory(mContext) }
    private val mRequestQueue: RequestQueue
        get() = mRequestQueueLazy.value

    fun <T> addToRequestQueue(request: Request<T>) {
        NetworkRetry.apply(request)
        mRequestQueue.add(request)
    }

    companion object {

        @Volatile
        private var sInstance: VolleySingleton? = null

        @VisibleForTesting
        internal var sQueueFactory: (Context) -> RequestQueue = { Volley.newRequestQueue(it) }

        fun getInstance(context: Context): VolleySingleton {
            return sInstance ?: synchronized(this) {
                sInstance ?: VolleySingleton(context).also { sInstance = it }
            }
        }

        fun cancelAllRequests() {
            // Does nothing if there is no instance or no queue yet; the always-true filter cancels
            // every queued request.
            sInstance?.takeIf { it.mRequestQueueLazy.isInitialized() }
                ?.mRequestQueue?.cancelAll { true }
        }

        @VisibleForTesting
        internal fun resetForTesting() {
            synchronized(this) {
                sInstance = null
                // Restores the default factory so a factory replaced in one test does not carry
                // over to the next.
                sQueueFactory = { Volley.newRequestQueue(it) }
            }
        }
    }
}
