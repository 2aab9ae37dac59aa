/*
 * Logs "ad_impression" events through Firebase Analytics, found by reflection.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.CasLog
import com.velvovik.internal.ErrorFormatter
import config.DebugSettings

/**
 * Holds the FirebaseAnalytics class that Services found by name, and calls it only by reflection,
 * so no analytics type is referenced at compile time.
 */
class AnalyticsService(private val analyticsClass: Class<*>) {

    fun report(networkName: String, formatName: String, unitId: String?, value: Double, depth: Int,
               isFloor: Boolean, isBid: Boolean) {
        // The context is set when the first MainAdAdapter is created; before that, the event is
        // dropped without any log line.
        val context = Services.app.context ?: return
        val params = Bundle()
        params.putString("ad_source", networkName)
        params.putString("ad_format", formatName)
        params.putString("ad_unit_name", unitId)
        params.putDouble("value", value)
        params.putString("currency", "USD")
        params.putLong("impression_depth", depth.toLong())
        // Any value other than bid, including an estimate, is labelled floor.
        params.putString("revenue_precision", if (isBid) "bid" else "floor")
        try {
            // getInstance is static, so it is invoked with a null receiver; a missing method or a
            // throwing call lands in the catch below and is logged at ERROR, never rethrown.
            val analytics = analyticsClass.getMethod("getInstance", Context::class.java).invoke(null, context)
            analyticsClass.getMethod("logEvent", String::class.java, Bundle::class.java)
                .invoke(analytics, "ad_impression", params)
            if (DebugSettings.instance.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", "Analytics service: Impression event")
        } catch (e: Throwable) {
            CasLog.print("Analytics service: Impression event failed",
                ErrorFormatter.appendTo(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
    }
}
