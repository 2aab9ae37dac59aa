/*
 * Helpers of the main adapter.
 */
package com.velvovik.internal.main

import com.velvovik.internal.content.AdExtras
import com.velvovik.mediation.core.MediationAd

object MainUtils {

    /** The mediation name of the ad's AdExtras with its separator, or null. */
    @JvmStatic
    fun getNetworkSuffix(ad: MediationAd): String? =
        (ad.extras as? AdExtras)?.mediation?.takeIf { it.isNotEmpty() }?.let { "_$it" }
}
