/*
 * One ad of a mediated network. A network's adapter implements load and answers through the
 * request: loaded or onLoadFailed. Revenue and its precision may change after the impression.
 */
package com.velvovik.mediation.core

import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.MapExtras

abstract class MediationAd(@JvmField val networkId: Int, @JvmField val unitId: String?) {

    @JvmField
    var creativeId: String? = null
    @JvmField
    var revenue = 0.0
    /** 0 undisclosed, 1 bid, 2 floor, 3 estimated. */
    @JvmField
    var revenuePrecision = 0
    @JvmField
    var extras: MapExtras? = null

    val unitLabel: String?
        get() = extras?.getUnitLabel()

    abstract fun load(request: AdRequest)
}
