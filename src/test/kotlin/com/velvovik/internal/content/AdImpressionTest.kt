/*
 * Checks AdImpression's revenue, show, click and revenue-update handling against a local stats
 * server, with FirebaseAnalytics and TenjinSDK classes that record the calls they get. Each test
 * builds a session with start, which registers a MainAdAdapter under "imp" and replaces the
 * previous one, so later tasks resolve to the newest session. Services is a process-wide object,
 * so reset clears its totals, its Tenjin service and the recorded events before each test. Results
 * are read back from the server with awaitType, from the shared preferences and from the log; idle
 * runs the work posted to the main looper.
 */
package com.velvovik.internal.content

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import com.tenjin.android.TenjinSDK
import com.velvovik.internal.main.AdSession
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.services.Services
import com.velvovik.internal.services.TaskHub
import com.velvovik.internal.services.TenjinService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.stubs.StatsServer
import com.velvovik.stubs.StubNetworkAd
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdImpressionTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own server, and stop
     * closes it.
     */
    private val server = StatsServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A minimal DebugUnit, passed as the log source to the impression callbacks.
     */
    private val unit = object : DebugUnit {
        override val logTag = "Native"
    }

    @Before
    fun reset() {
        // Without this reset, depth and revenue from earlier tests would add up and break exact
        // checks such as depth 1 and 2500.
        Services.impressionDepth = 0
        Services.impressionRevenue = 0
        Services.tenjin = null
        TenjinSDK.events.clear()
        FirebaseAnalytics.events.clear()
    }

    @After
    fun stop() = server.close()

    /**
     * The session depth is 3, which the analytics test reads back. With no eventUrl, the event hub
     * has no URL; the task hub always points at the server.
     */
    private fun start(flags: Int, multiplier: Float = 1f, eventUrl: String? = null,
                      params: HashMap<String, Any?> = HashMap()): AdSession {
        val session = AdSession(AdSession.State(flags, multiplier, 3), MapExtras(params),
            TaskHub("imp", eventUrl), TaskHub("imp", server.url))
        MainAdAdapter(context, "imp", session)
        return session
    }

    private fun ad(networkId: Int = 5, revenue: Double = 2.5, precision: Int = 1) =
        StubNetworkAd(networkId, "unit-1").apply {
            this.revenue = revenue
            revenuePrecision = precision
            creativeId = "creative-1"
        }

    /**
     * Sequence 4 is read back as "sequence" in the event task.
     */
    private fun impression(ad: MediationAd, delay: Long = 0) = AdImpression(ad, AdFormat.NATIVE, "imp", delay, 4)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The preferences where the impression totals and the bundled revenue are saved.
     */
    private fun prefs() = context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)

    @Test
    fun revenueScalesWithMultiplierOnlyUnderFlagAndPrecisionZeroClearsIt() {
        start(0x200, 0.9f)
        // 1.23456 × 0.9 = 1.111104, and 1.111 is expected, so the scaled revenue is rounded to
        // three places.
        assertEquals(1.111, impression(ad(revenue = 1.23456)).revenue, 0.0)
        start(0, 0.9f)
        // Without flag 0x200 the multiplier is ignored: 1.23456 is only rounded, to 1.235.
        assertEquals(1.235, impression(ad(revenue = 1.23456)).revenue, 0.0)
        val undisclosed = impression(ad(precision = 0))
        assertEquals(0.0, undisclosed.revenue, 0.0)
        // Precision 0 (undisclosed) clears the revenue and gives price accuracy 2, as the
        // ImpressionData doc lists.
        assertEquals(2, undisclosed.getPriceAccuracy())
    }

    @Test
    fun impressionSchedulesDelayedEventTaskAndHandsAdToTrackers() {
        start(0, eventUrl = server.url + "events")
        val tracked = ArrayList<MediationAd>()
        Services.trackers.add { tracked.add(it) }
        val ad = ad()
        impression(ad, delay = 300)
        // The tracker gets the ad while the impression is being constructed, before any
        // main-looper work runs.
        assertEquals(listOf(ad), tracked)
        idle()
        // idle runs only the tasks that are already due, so the task posted with a 300 ms delay
        // has not been sent yet.
        assertTrue(server.received.isEmpty())
        // Moving the clock forward by exactly the delay sends the event task, which carries
        // sequence 4 and the ad's unit id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val task = server.awaitType(2).single()
        assertEquals(4, task.getInt("sequence"))
        assertEquals("unit-1", task.getString("unit_id"))
        // The tracker list is shared through Services, so it is emptied for the tests that follow.
        Services.trackers.clear()
    }

    @Test
    fun onShownActsOnceAndUpdatesRevenueOnlyForIrldOnShow() {
        start(0)
        val plain = impression(ad())
        assertTrue(plain.onShown(ad(), unit))
        // An ad whose source has no irld_on_show setting is shown without counting an impression,
        // so the depth stays 0.
        assertEquals(0, Services.impressionDepth)

        val settings = Bundle().apply { putInt("irld_on_show", 1) }
        // The AdSource settings carry irld_on_show = 1, which makes onShown update the revenue and
        // count the impression.
        val ad = ad().apply { extras = AdExtras(HashMap(), "label", "", AdSource(5, 5, "Configured", settings)) }
        val shown = impression(ad)
        assertTrue(shown.onShown(ad, unit))
        // A second onShown on the same impression returns false and does nothing.
        assertFalse(shown.onShown(ad, unit))
        assertEquals(1, Services.impressionDepth)
        // The revenue was already updated when the ad was shown, so a later onRevenueUpdate
        // returns false.
        assertFalse(shown.onRevenueUpdate(ad, unit))
    }

    @Test
    fun twoClicksMakeOneClickTask() {
        start(0)
        val ad = ad()
        val impression = impression(ad)
        impression.onClicked(ad, unit)
        impression.onClicked(ad, unit)
        idle()
        assertEquals(1, server.awaitType(4).size)
        // The pause gives a late duplicate click task time to arrive before the count is taken
        // again.
        Thread.sleep(300)
        assertEquals(1, server.received.count { it.getInt("type") == 4 })
    }

    @Test
    fun revenueUpdateActsOnceSavesTotalsSendsTaskAndLogsSummary() {
        start(0)
        var billed = 0
        // The "cas_bid_bill" extra is a Runnable, and the test expects it to run once.
        val ad = ad().apply { extras = MapExtras(hashMapOf("cas_bid_bill" to Runnable { billed++ })) }
        val impression = impression(ad)
        assertTrue(impression.onRevenueUpdate(ad, unit))
        assertFalse(impression.onRevenueUpdate(ad, unit))
        assertEquals(1, billed)
        assertEquals(1, impression.getImpressionDepth())
        // 2.5 / 1000 = 0.0025.
        assertEquals(0.0025, impression.getTotalRevenue(), 1e-12)
        idle()
        assertEquals(1, prefs().getInt("prefs_impression_depth", 0))
        // The saved total is 2.5 × 1000 = 2500, stored as a Long.
        assertEquals(2500L, prefs().getLong("prefs_impression_revenue", 0))
        assertTrue(Services.sink.contains(ad))
        val summary = ShadowLog.getLogsForTag("CAS.AI").last().msg
        assertTrue(summary, summary.startsWith("Native Ad Impression Network 5 | Value = \$0.0025 | " +
                "CreativeId: creative-1 | UnitId: unit-1 | Country: US | CAS: 4.3.0"))
        // The revenue task carries the ad's raw revenue of 2.5, not the 0.0025 total.
        assertEquals(2.5, server.awaitType(3).single().getDouble("value"), 0.0)
    }

    @Test
    fun revenueDropSendsCode32AndUndisclosedRevenueCode64() {
        start(0)
        val dropped = ad()
        // The revenue drops from 2.5 to 1.0 before the update, which is expected to send a type 32
        // task with source_id 5.
        impression(dropped).onRevenueUpdate(dropped.apply { revenue = 1.0 }, unit)
        val undisclosed = ad()
        // A revenue that becomes 0 with precision 0 is expected to send a type 64 task.
        impression(undisclosed).onRevenueUpdate(undisclosed.apply { revenue = 0.0; revenuePrecision = 0 }, unit)
        idle()
        assertEquals(5, server.awaitType(32).single().getInt("source_id"))
        assertEquals(1, server.awaitType(64).size)
    }

    @Test
    fun firstRevenueIsKeptForSourceThirtyOrConfiguredCodes() {
        start(0)
        val ad = ad(networkId = 30)
        val impression = impression(ad)
        impression.onRevenueUpdate(ad.apply { revenue = 1.0; revenuePrecision = 2 }, unit)
        // For network 30, the first revenue and precision are written back onto the ad itself, so
        // the update to 1.0 and 2 is undone.
        assertEquals(2.5, ad.revenue, 0.0)
        assertEquals(1, ad.revenuePrecision)
        assertEquals(2.5, impression.revenue, 0.0)

        // The "ignore_fresh_irld_sc" parameter, a JSONArray of network ids, replaces the default:
        // network 7 now keeps its first revenue, while network 30 takes the new one.
        start(0, params = hashMapOf("ignore_fresh_irld_sc" to JSONArray(listOf(7))))
        val configured = ad(networkId = 7)
        impression(configured).onRevenueUpdate(configured.apply { revenue = 1.0 }, unit)
        assertEquals(2.5, configured.revenue, 0.0)
        val fresh = ad(networkId = 30)
        impression(fresh).onRevenueUpdate(fresh.apply { revenue = 1.0 }, unit)
        assertEquals(1.0, fresh.revenue, 0.0)
    }

    @Test
    fun bidFlagBundlesUnder0x400AndReportsToAnalyticsOtherwise() {
        // With 0x80 and 0x400, the revenue (2.5 × 1000 = 2500) is added to the state's bundle and
        // to the preferences, and analytics gets nothing.
        val bundled = start(0x80 or 0x400).state
        val ad = ad()
        impression(ad).onRevenueUpdate(ad, unit)
        idle()
        assertEquals(2500L, bundled.bundleRevenue)
        assertEquals(2500L, prefs().getLong("impression_revenue_bundle", 0))
        assertTrue(FirebaseAnalytics.events.isEmpty())

        // With 0x80 alone, exactly one ad_impression event is logged; its value is 0.0025 and its
        // depth is the session's 3.
        start(0x80)
        impression(ad).onRevenueUpdate(ad, unit)
        idle()
        val (name, params) = FirebaseAnalytics.events.single()
        assertEquals("ad_impression", name)
        assertEquals(0.0025, params!!.getDouble("value"), 0.0)
        assertEquals(3L, params.getLong("impression_depth"))
    }

    @Test
    fun tenjinFlagSendsImpressionEvent() {
        start(0x1000)
        // The service is set after start, so it reads the context that start stored.
        Services.tenjin = TenjinService("key")
        val ad = ad()
        impression(ad).onRevenueUpdate(ad, unit)
        idle()
        val event = TenjinSDK.events.single()
        assertEquals(2.5, event.getDouble("revenue"), 0.0)
        assertEquals("bid", event.getString("revenue_precision"))
        // The event carries the raw revenue of 2.5, "bid" for precision 1 and the format name in
        // lower case.
        assertEquals("native", event.getString("format"))
    }

    @Test
    fun adExtrasSourceIsReusedOnlyWhenItsIdMatches() {
        start(0)
        // The source's id matches the ad's network id 5, while its code is 61.
        val source = AdSource(5, 61, "Configured")
        val matching = ad().apply { extras = AdExtras(HashMap(), "label", "Mediation", source) }
        val reused = impression(matching)
        assertSame(source, reused.source)
        // The source's name is joined with the "_Mediation" suffix that MainUtils.getNetworkSuffix
        // builds from the extras.
        assertEquals("Configured_Mediation", reused.getNetworkName())
        val other = ad(networkId = 6).apply { extras = matching.extras }
        // The same extras on network 6 do not match the source's id, so a new source named by
        // AdTypes is made.
        assertEquals("Network 6", impression(other).source.name)
    }
}
