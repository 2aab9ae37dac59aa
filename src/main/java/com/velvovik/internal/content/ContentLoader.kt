/*
 * Loads the content of one request through the LoadQueue and keeps the loaded ad. onError logs the
 * failure and completes the request, which frees the queue and fails the requests waiting in it.
 */
package com.velvovik.internal.content

import ads.SdkError
import android.util.Log
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd

open class ContentLoader(@JvmField val request: AdRequest, @JvmField val sequence: Int) : DebugUnit {

    @JvmField
    var loadedAd: MediationAd? = null

    override val logTag: String
        get() = request.logTag + " #" + sequence

    open fun onError(request: AdRequest, error: SdkError) {
        Log.println(Log.WARN, "CAS.AI", "$logTag: Load failed: $error")
        Services.loadQueue.onRequestCompleted(request, error)
    }
}
