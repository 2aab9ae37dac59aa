/*
 * Stand-in for an ad network's adapter. load throws at once on an empty unit id; otherwise it
 * answers on the main thread: loaded with the values set on the ad, or onLoadFailed with the
 * error it was told to fail with.
 */
package com.velvovik.stubs

import ads.SdkError
import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.base.MainThread

class StubNetworkAd(networkId: Int, unitId: String, private val failWith: SdkError? = null) :
    MediationAd(networkId, unitId) {

    override fun load(request: AdRequest) {
        require(!unitId.isNullOrEmpty()) { "Unit id is empty" }
        MainThread.post {
            if (failWith != null) request.onLoadFailed(failWith) else request.loaded()
        }
    }
}
