/*
 * Tracks one ad impression. The constructor copies the unit, creative, precision, revenue and
 * source from the mediated ad, schedules a delayed event task and hands the ad to the trackers.
 * Later callbacks arrive as onShown, onClicked and onRevenueUpdate. Each is guarded by a bit in
 * flags, so it acts at most once per instance. onRevenueUpdate either keeps the first revenue or
 * takes the ad's fresh one, and adds to the shared depth and revenue totals in Services. Then, on
 * the main thread, it saves those totals, feeds the optional reflectively loaded SDK or analytics,
 * runs the revenue task and logs a summary line.
 */
package com.velvovik.internal.content

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import ads.AdTypes
import ads.ImpressionInfo
import com.velvovik.internal.CasLog
import com.velvovik.internal.ErrorFormatter
import com.velvovik.internal.ReflectUtils
import com.velvovik.internal.main.AdSession
import com.velvovik.internal.main.MainUtils
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.AdSourceFactory
import com.velvovik.internal.services.SendTask
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.ImpressionData
import com.velvovik.sdk.base.MainThread
import config.DebugSettings
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.round
import kotlin.math.roundToLong

class AdImpression(
    ad: MediationAd,
    @JvmField val format: AdFormat,
    @JvmField val casId: String,
    delay: Long,
    sequence: Int
) : ImpressionInfo, ImpressionData {

    /**
     * Session for the given id, read once at construction. Its state flags and multiplier drive
     * revenue scaling and reporting below.
     */
    @JvmField
    val settings: AdSession = Services.forCasId(casId).currentSession()
    /**
     * Always reassigned by updateSource during init, and again whenever the ad's details are
     * refreshed.
     */
    @JvmField
    var source: AdSource = AdSourceFactory.empty()
    /**
     * Precision code taken from the ad. A value of 0 makes calculateRevenue zero the revenue and
     * skips external reporting in onRevenueUpdate.
     */
    @JvmField
    var revenuePrecision = ad.revenuePrecision
    @JvmField
    var unitId: String? = ad.unitId
    @JvmField
    var creativeId: String? = ad.creativeId

    /**
     * Appended to source.name by getNetworkName. It is fixed at construction, even if source
     * changes later.
     */
    @JvmField
    val networkSuffix: String? = MainUtils.getNetworkSuffix(ad)

    /**
     * Scaled ad revenue, rounded to three decimals. getRevenueValue divides it by 1000 to give the
     * per-impression value.
     */
    @JvmField
    var revenue = 0.0

    /**
     * Bit set of callbacks already handled: 1 for shown, 2 for revenue update and 8 for click; see
     * addFlag.
     */
    @JvmField
    var flags = 0

    /**
     * Runs after the property initializers above, so settings and revenuePrecision are already set
     * when calculateRevenue reads them.
     */
    init {
        calculateRevenue(ad)
        updateSource(ad)
        // The task is scheduled only when the event hub returns one; a null result skips it
        // silently.
        val task = settings.eventHub.createTask(2)
        if (task != null) {
            task.setFormat(getFormat())
            task.setAd(ad, null)
            task.setDelay(delay)
            task.setSequence(sequence)
            task.schedule()
        }
        Services.trackers.track(ad)
    }

    /**
     * Example: a revenue of 2.5 gives 0.0025.
     */
    fun getRevenueValue() = revenue / 1000.0

    override fun getPriceAccuracy(): Int {
        return when (revenuePrecision) {
            0 -> 2
            1 -> 1
            else -> 0
        }
    }

    override fun getAdUnitId(): String? = unitId

    /**
     * impressionRevenue accumulates revenue times 1000 as a Long, so dividing by 1E6 yields the
     * sum of getRevenueValue. For example, a revenue of 2.5 adds 2500, which reads back as 0.0025.
     */
    override fun getTotalRevenue(): Double = Services.impressionRevenue / 1E6

    override fun getRevenue(): Double = revenue

    override fun getImpressionDepth(): Int = Services.impressionDepth

    override fun getSourceId(): Int = source.id

    fun getFormat(): AdFormat = format

    /**
     * The suffix is joined directly, with no separator; without a suffix the result is just
     * source.name.
     */
    fun getNetworkName() = networkSuffix?.let { source.name + it } ?: source.name

    override fun getCreativeId(): String? = creativeId

    /**
     * The source carried in AdExtras is reused only when its id matches the ad's current
     * networkId. Otherwise the factory builds a fresh source for that network.
     */
    fun updateSource(ad: MediationAd) {
        val extras = ad.extras as? AdExtras

        source = if (extras != null &&
           ad.networkId == extras.source.id) extras.source else AdSourceFactory.create(ad.networkId)
    }

    /**
     * Precision 0 forces zero revenue whatever the ad reports. Example: ad.revenue 1.23456 with
     * multiplier 0.9 gives 1.111104, times 1000 is 1111.104, which rounds to 1111 and is stored as
     * 1.111. The multiplier applies only when state flag 0x200 is set.
     */
    fun calculateRevenue(ad: MediationAd) {
        if (revenuePrecision == 0) {
            revenue = 0.0
            return
        }
        val state = settings.state
        val multiplier = if ((state.flags and 0x200) == 0x200)
            state.multiplier else 1f
        revenue = round(ad.revenue * multiplier * 1000.0) / 1000.0
    }

    /** Returns true if the flag was already set, otherwise sets it. */
    fun addFlag(flag: Int): Boolean {
        // Example: with flags 3 and flag 2, the AND gives 2, so it returns true and leaves flags
        // unchanged. With flags 1 and flag 8, the AND gives 0, so flags becomes 9 and it returns
        // false.
        if ((flags and flag) == flag) return true
        flags = flags or flag
        return false
    }

    fun onClicked(ad: MediationAd, unit: DebugUnit) {
        if (DebugSettings.instance.debugMode) Log.println(
            Log.DEBUG, "CAS.AI", unit.logTag + " > " +
                    (if (ad.networkId == 32) ad.unitLabel
                    else AdTypes.nameOf(ad.networkId)) +
                    ": Click"
        )
        // Only the first click per impression creates the click task; the debug log above still
        // prints on repeated clicks.
        if (addFlag(8)) return

        val task = settings.taskHub.createTask(4)
        if (task != null) {
            task.setFormat(format)
            task.setAd(ad, null)
            MainThread.post(task)
        }
    }

    fun onShown(ad: MediationAd, unit: DebugUnit): Boolean {
        // Returns false on a repeated show, so callers act only on the first.
        if (addFlag(1)) return false

        // Fields are refreshed only if the revenue update has not happened yet, so values fixed by
        // onRevenueUpdate are not overwritten.
        if ((flags and 2) != 2) {
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision

            calculateRevenue(ad)
            updateSource(ad)
        }

        if (DebugSettings.instance.debugMode) Log.println(
            Log.DEBUG, "CAS.AI", unit.logTag + " > " +
                    (if (ad.networkId == 32) ad.unitLabel
                    else AdTypes.nameOf(ad.networkId)) +
                    ": Shown creative ${ad.creativeId} "
        )

        // Sources configured with irld_on_show set to 1 report revenue at show time, without
        // waiting for a separate callback.
        if (source.settings().getInt("irld_on_show", 0) == 1)
            onRevenueUpdate(ad, unit)
        return true
    }

    fun onRevenueUpdate(ad: MediationAd, unit: DebugUnit): Boolean {
        // A second call returns false and changes nothing.
        if (addFlag(2)) return false
        val extras = ad.extras
        if (extras != null) {
            // The stored Runnable is cleared from the extras before it runs, so the notice is
            // posted at most once per extras object.
            val billingNotice = extras.getParameter("cas_bid_bill")
            if (billingNotice != null) {
                extras.setParameter("cas_bid_bill", null)
                if (DebugSettings.instance.debugMode) Log.println(
                    Log.VERBOSE, "CAS.AI",
                    unit.logTag + " > " +
                            (if (ad.networkId == 32) ad.unitLabel
                            else AdTypes.nameOf(ad.networkId)) +
                            ": Post billing notice"
                )
                MainThread.runOnMain(billingNotice as Runnable)
            }
        }

        // Code 32 marks a revenue drop and 64 marks undisclosed revenue. A non-zero code sends an
        // extra SendTask after the revenue task.
        var errorNotifyCode = 0
        val firstRevenue = revenue
        val firstSource = source
        // Array of source codes; entries that are not integers read as -2.
        val ignoreFreshValueSC = settings.params.getParameter("ignore_fresh_irld_sc") as? JSONArray
        // When true, the first calculated revenue is kept and written back to the ad
        val ignoreFreshValue = if (ignoreFreshValueSC != null && ignoreFreshValueSC.length() > 0) {
            (0 until ignoreFreshValueSC.length()).any { firstSource.code == ignoreFreshValueSC.optInt(it, -2) }
        } else {
            // Without a configured list, only source id 30 keeps its first value, and code 61 is
            // excluded.
            firstSource.id == 30 && firstSource.code != 61
        }

        if (ignoreFreshValue) {
            // The first value and precision are written back, so the ad reports the same figures
            // as this impression.
            ad.revenue = firstRevenue
            ad.revenuePrecision = revenuePrecision
        } else {
            val newRevenue = ad.revenue
            if (newRevenue > 0.0) {
                val state = settings.state
                val multiplier = if ((state.flags and 0x200) == 0x200)
                    state.multiplier else 1f

                // Reduce revenue on 20% due different network revenue and AutoECPM
                if (firstRevenue - newRevenue > firstRevenue * (1.0 - multiplier + 0.2)) {
                    if (DebugSettings.instance.debugMode) Log.println(
                        Log.DEBUG, "CAS.AI",
                        unit.logTag + " > " +
                                (if (ad.networkId == 32) ad.unitLabel
                                else AdTypes.nameOf(ad.networkId)) +
                                ": Revenue fell more than 20%"
                    )
                    errorNotifyCode = 32
                }
            } else if (ad.revenuePrecision == 0) {
                Log.println(
                    Log.WARN, "CAS.AI", unit.logTag + " > " +
                            (if (ad.networkId == 32) ad.unitLabel
                            else AdTypes.nameOf(ad.networkId)) +
                            ": Revenue undisclosed"
                )
                errorNotifyCode = 64
            }

            // Fields are refreshed even when the ad reported no revenue; with precision 0,
            // calculateRevenue then sets revenue to zero.
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision

            calculateRevenue(ad)
            updateSource(ad)
        }
        // Depth is counted even when revenue is zero. Only positive revenue is added, scaled by
        // 1000 and rounded.
        Services.impressionDepth++
        if (revenue > 0.0) {
            Services.impressionRevenue += (revenue * 1000.0).roundToLong()
        }
        // Everything below runs later on the main thread. It reads the fields as they are at that
        // time, plus the captured firstRevenue and errorNotifyCode.
        MainThread.post {
            val context = Services.app.context
            if (context != null) {
                try {
                    // Writes the running totals to private preferences; a failure is only logged,
                    // and the rest of the block still runs.
                    context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE).edit {
                        putInt("prefs_impression_depth", Services.impressionDepth)
                        putLong("prefs_impression_revenue", Services.impressionRevenue)
                    }
                } catch (e: Throwable) {
                    CasLog.print(
                        "Service: Edit CAS Prefs failed",
                        ErrorFormatter.appendTo(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                    )
                }
            }
            val state = settings.state
            // External reporting is skipped when precision is 0 and for source id 31.
            if (revenuePrecision != 0 && source.id != 31) {
                // State flag 0x1000 enables the reflective SDK event.
                if ((state.flags and 0x1000) == 0x1000) {
                    val tenjin = Services.tenjin
                    if (tenjin != null) {
                        var tenjinSdk = tenjin.instance
                        // The SDK instance is resolved lazily, on the first impression that needs
                        // it.
                        if (tenjinSdk == null) {
                            // Tenjin SDK is optional and resolved by reflection
                            val tenjinClass = ReflectUtils.findClass("com.tenjin.android.TenjinSDK")
                            if (tenjinClass == null) {
                                if (DebugSettings.instance.debugMode) Log.println(
                                    Log.DEBUG, "CAS.AI", "Tenjin Service: SDK Not included"
                                )
                                Services.tenjin = null
                            }
                            tenjinSdk = tenjin.initialize(tenjinClass)
                        }
                        if (tenjinSdk != null) {
                            val eventMethod = tenjin.eventMethod
                            if (eventMethod != null) {
                                // Precision 1 maps to bid; any other non-zero precision maps to
                                // floor.
                                val precision = when (revenuePrecision) {
                                    0 -> "undisclosed"
                                    1 -> "bid"
                                    else -> "floor"
                                }
                                try {
                                    val event = JSONObject().put("ad_unit_id", unitId)
                                        .put("creative_id", creativeId ?: JSONObject.NULL)
                                        .put("network_name", getNetworkName())
                                        .put("revenue", revenue)
                                        .put("revenue_precision", precision)
                                        .put("format", format.formatName.lowercase(Locale.ROOT))
                                        .put("ad_revenue_currency", "USD")
                                    eventMethod.invoke(tenjinSdk, event)
                                    if (DebugSettings.instance.debugMode) Log.println(
                                        Log.VERBOSE, "CAS.AI", "Tenjin Service: Impression event"
                                    )
                                } catch (e: Throwable) {
                                    CasLog.print(
                                        "Tenjin Service: Impression event failed",
                                        ErrorFormatter.appendTo(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                                    )
                                }
                            }
                        }
                    }
                }
                // isBid and isFloor come from the state flags, not from revenuePrecision.
                val isBid = (state.flags and 0x80) == 0x80
                val isFloor = (state.flags and 0x100) == 0x100
                if (isBid || isFloor) {
                    // In Kotlin && binds tighter than ||, so this condition means flag 0x400, or
                    // flag 0x800 only for interstitial formats. Matching impressions are added to
                    // a bundle instead of being reported one by one.
                    if ((state.flags and 0x400) == 0x400 ||
                        (state.flags and 0x800) == 0x800 && format.isInterstitial) {
                        if (revenue > 0.0) {
                            // Uses the same scaling as impressionRevenue: a revenue of 2.5 adds
                            // 2500.
                            state.bundleRevenue += (revenue * 1000.0).roundToLong()
                            Services.app.context?.let {
                                try {
                                    it.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE).edit {
                                        putLong("impression_revenue_bundle", state.bundleRevenue)
                                    }
                                } catch (e: Throwable) {
                                    CasLog.print(
                                        "Service: Edit CAS Prefs failed",
                                        ErrorFormatter.appendTo(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                                    )
                                }

                            }
                            if (DebugSettings.instance.debugMode) Log.println(
                                Log.DEBUG, "CAS.AI", "Analytics service: Impression added to bundle"
                            )
                        }
                    } else {
                        // Reports the per-impression value from getRevenueValue, together with the
                        // session depth from the state.
                        Services.analytics?.report(
                            getNetworkName(), format.formatName,
                            unitId, getRevenueValue(),
                            state.depth, isFloor, isBid
                        )
                    }
                }
            }
            val revenueTask = settings.taskHub.createTask(3)
            if (revenueTask != null) {
                revenueTask.setFormat(format)
                // Passes firstRevenue, the value computed before any refresh above, together with
                // the ad.
                revenueTask.setAd(ad, firstRevenue)
                revenueTask.run()
            }
            // Sent after the revenue task, using source.id as refreshed above.
            if (errorNotifyCode != 0) SendTask(errorNotifyCode,
                casId, null, source.id, format, null).run()
            var stamp = "${format.formatName} Ad Impression ${getNetworkName()}"
            if (getRevenueValue() > 0.0) {
                // Precision 1 prints =, 2 prints > and 3 prints ~. For example, revenue 2.5 with
                // precision 1 adds "| Value = $" followed by 0.0025 in the shared number format.
                val sign = when (revenuePrecision) {
                    1 -> "="
                    2 -> ">"
                    3 -> "~"
                    else -> "?"
                }
                stamp += " | Value $sign" +
                        " \$" + Services.numberFormat.format(getRevenueValue())
            }
            val stampCreativeId = creativeId
            // Null or empty creative ids are left out of the line.
            if ((stampCreativeId?.length ?: 0) > 0) {
                stamp += " | CreativeId: $stampCreativeId"
            }
            stamp += " | UnitId: $unitId"
            val geoCountry = Services.geo.country
            if (geoCountry != null) {
                stamp += " | Country: $geoCountry"
            }
            stamp += " | CAS: 4.3.0 | API: ${Build.VERSION.SDK_INT} | Device: ${Build.MANUFACTURER} ${Build.MODEL}"

            Log.println(Log.INFO, "CAS.AI", stamp)
            Services.sink.record(ad)
        }
        return true
    }
}
