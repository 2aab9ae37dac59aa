/*
 * The module's shared services: the adapters by casId, the one LoadQueue, the app's context, the
 * trackers and sink that impressions are handed to, the running impression totals, and the
 * optional Tenjin and analytics services.
 */
package com.velvovik.internal.services

import android.content.Context
import com.velvovik.internal.ReflectUtils
import com.velvovik.internal.content.LoadQueue
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.core.MediationAd
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

object Services {

    /** Filled by each MainAdAdapter as it is created. */
    @JvmField
    val adapters = HashMap<String, MainAdAdapter>()
    @JvmField
    val loadQueue = LoadQueue()
    @JvmField
    val app = App()
    @JvmField
    val trackers = Trackers()
    @JvmField
    val sink = Sink()
    @JvmField
    val geo = Geo()
    @JvmField
    var impressionDepth = 0
    /** Sum of impression revenues times 1000. */
    @JvmField
    var impressionRevenue = 0L
    @JvmField
    val numberFormat: NumberFormat = DecimalFormat("0.######", DecimalFormatSymbols(Locale.US))
    /** Set by the app that uses Tenjin. */
    @JvmField
    var tenjin: TenjinService? = null
    /** Present when Firebase Analytics is on the class path. */
    @JvmField
    val analytics: AnalyticsService? =
        ReflectUtils.findClass("com.google.firebase.analytics.FirebaseAnalytics")?.let { AnalyticsService(it) }

    @JvmStatic
    fun forCasId(casId: String): MainAdAdapter = adapters.getValue(casId)

    class App {
        @JvmField
        var context: Context? = null
    }

    /** The trackers the app registered; each gets every impression's ad. */
    class Trackers : ArrayList<(MediationAd) -> Unit>() {
        fun track(ad: MediationAd) = forEach { it(ad) }
    }

    /** Keeps the ads of the impressions it records. */
    class Sink : ArrayList<MediationAd>() {
        fun record(ad: MediationAd) {
            add(ad)
        }
    }

    class Geo {
        /** The device's country, or null when its locale names none. */
        val country: String?
            get() = Locale.getDefault().country.takeIf { it.isNotEmpty() }
    }
}
