/*
 * One load of a mediated ad. startLoading hands the request to the ad's network adapter, which
 * answers with loaded or onLoadFailed; a loaded request completes in the LoadQueue.
 */
package com.velvovik.internal.content

import ads.SdkError
import android.util.Log
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import config.DebugSettings

class AdRequest(@JvmField val format: AdFormat, @JvmField val casId: String, @JvmField val ad: MediationAd) {

    @JvmField
    val logTag = format.formatName + " " + casId
    @JvmField
    var loader: ContentLoader? = null

    fun attachLoader(loader: ContentLoader) {
        this.loader = loader
    }

    fun startLoading() {
        ad.load(this)
    }

    fun loaded() {
        loader?.loadedAd = ad
        if (DebugSettings.instance.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Loaded unit ${ad.unitId}")
        Services.loadQueue.onRequestCompleted(this, null)
    }

    fun onLoadFailed(error: SdkError) {
        loader?.onError(this, error)
    }
}
