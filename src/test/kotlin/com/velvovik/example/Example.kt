/*
 * Plays the app in the Robolectric host: starts the module, loads two native ads through the
 * queue, tries a load with an empty unit id, then shows one impression with Tenjin and analytics
 * present. It prints the module's log lines and what each stand-in received; it asserts nothing.
 */
package com.velvovik.example

import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import com.tenjin.android.TenjinSDK
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.ContentLoader
import com.velvovik.internal.content.MapExtras
import com.velvovik.internal.main.AdSession
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.Services
import com.velvovik.internal.services.TaskHub
import com.velvovik.internal.services.TenjinService
import com.velvovik.sdk.AdFormat
import com.velvovik.stubs.StatsServer
import com.velvovik.stubs.StubNetworkAd
import config.DebugSettings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // Sends Log.println output to standard output, so the module's log lines appear in the
        // run.
        ShadowLog.stream = System.out
        // Turns on the debug and verbose lines that the loaders, tasks and services print.
        DebugSettings.instance.debugMode = true
        // use closes the server when the block ends, even if a step throws.
        StatsServer().use { server ->
            val session = AdSession(AdSession.State(0x80 or 0x1000, 1f, 1), MapExtras(HashMap()),
                TaskHub("demo", server.url + "events"), TaskHub("demo", server.url + "tasks"))
            // Creating the adapter stores the application context and registers "demo" in
            // Services. It must come first, because tasks and loads look up their session by
            // casId.
            val adapter = MainAdAdapter(RuntimeEnvironment.getApplication(), "demo", session)
            // With flag 0x1000 in the session, the impression's revenue update is also sent to
            // Tenjin through this service.
            Services.tenjin = TenjinService("demo-tenjin-key")

            val first = ContentLoader(AdRequest(AdFormat.NATIVE, "demo", StubNetworkAd(5, "native-unit-1").apply {
                revenue = 2.5
                revenuePrecision = 1
                creativeId = "creative-1"
            }), 1)
            val second = ContentLoader(AdRequest(AdFormat.NATIVE, "demo", StubNetworkAd(7, "native-unit-2")), 2)
            // The first load becomes the queue's active request; the second waits in its pending
            // list until the first completes.
            Services.loadQueue.load(first, adapter)
            Services.loadQueue.load(second, adapter)
            // Runs the work posted to the main looper, so both loads finish before the next step.
            shadowOf(Looper.getMainLooper()).idle()
            // An empty unit id makes the load fail at once, without idling; ContentLoader.onError
            // logs a warning and completes the request with the error.
            Services.loadQueue.load(ContentLoader(AdRequest(AdFormat.NATIVE, "demo", StubNetworkAd(5, "")), 3), adapter)

            // Safe after the idle above: AdRequest.loaded stored the ad in this loader.
            val ad = first.loadedAd!!
            // Delay 0 and sequence 1.
            val impression = AdImpression(ad, AdFormat.NATIVE, "demo", 0, 1)
            impression.onShown(ad, first)
            impression.onClicked(ad, first)
            // The second click is repeated on purpose; AdImpressionTest shows that two clicks send
            // only one click task.
            impression.onClicked(ad, first)
            impression.onRevenueUpdate(ad, first)
            // Runs the tasks that the impression scheduled on the main looper.
            shadowOf(Looper.getMainLooper()).idle()

            // Blocks until the server has received a task of each of these types, so that the
            // printouts below come after every send.
            for (type in listOf(0, 2, 3, 4)) server.awaitType(type)
            println("Tenjin received: " + TenjinSDK.events)
            println("Analytics received: " + FirebaseAnalytics.events.map { (name, params) ->
                name + " " + params?.keySet()?.associateWith { params.get(it) } })
        }
    }
}
