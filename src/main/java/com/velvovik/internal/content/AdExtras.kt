/*
 * Map-backed ad extras that also carry the unit label, mediation name and source; updateSource
 * reuses that source when the ids match.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.AdSource
import java.util.HashMap

class AdExtras(map: HashMap<String, Any?>, @JvmField val unitLabel: String,
               @JvmField val mediation: String, @JvmField val source: AdSource
) : MapExtras(map) {

    override fun getUnitLabel(): String = unitLabel
}
