/*
 * Drives the shared Services.loadQueue with StubNetworkAd loads and checks its active request, its
 * pending list and its loaders. start registers a "queue" adapter whose event hub has no URL and
 * whose task hub posts to the local server, where each completed load is read back as a type 0
 * task. loader wraps ContentLoader so that each error is recorded before the default handling
 * completes the request.
 */
package com.velvovik.internal.content

import ads.SdkError
import android.os.Looper
import com.velvovik.internal.content.screen.RewardedLoader
import com.velvovik.internal.main.AdSession
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.Services
import com.velvovik.internal.services.TaskHub
import com.velvovik.sdk.AdFormat
import com.velvovik.stubs.StatsServer
import com.velvovik.stubs.StubNetworkAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadQueueTest {

    private val server = StatsServer()
    private lateinit var adapter: MainAdAdapter
    /**
     * The queue is a single shared object, so every test must leave it with no active or pending
     * request.
     */
    private val queue = Services.loadQueue
    private val errors = ArrayList<Pair<AdRequest, SdkError>>()

    @Before
    fun start() {
        val session = AdSession(AdSession.State(0, 1f, 0), MapExtras(HashMap()),
            TaskHub("queue", null), TaskHub("queue", server.url))
        adapter = MainAdAdapter(RuntimeEnvironment.getApplication(), "queue", session)
    }

    @After
    fun stop() = server.close()

    private fun loader(ad: StubNetworkAd, sequence: Int, format: AdFormat = AdFormat.NATIVE) =
        object : ContentLoader(AdRequest(format, "queue", ad), sequence) {
            override fun onError(request: AdRequest, error: SdkError) {
                errors.add(request to error)
                // Calling super keeps the default completion, which frees the queue's slot; the
                // assertions below rely on it.
                super.onError(request, error)
            }
        }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun secondNativeLoadWaitsAndStartsAfterFirstCompletes() {
        val first = loader(StubNetworkAd(5, "unit-1"), 1)
        val second = loader(StubNetworkAd(5, "unit-2"), 2)
        queue.load(first, adapter)
        queue.load(second, adapter)
        // Right after load, without idling, the first request is active, the second is pending,
        // and both loaders are held.
        assertSame(first.request, queue.activeRequest)
        assertEquals(listOf(second.request), queue.pendingRequests.toList())
        assertEquals(listOf(first, second), queue.loaders)

        idle()
        // After idle, both ads are loaded in turn, the slot is free and the loaders are released.
        assertSame(first.request.ad, first.loadedAd)
        assertSame(second.request.ad, second.loadedAd)
        assertNull(queue.activeRequest)
        assertTrue(queue.loaders.isEmpty())
        val tasks = server.awaitType(0)
        assertEquals("Native", tasks[0].getString("format"))
    }

    @Test
    fun rewardedLoaderReportsRewardedFormat() {
        // The request says INTERSTITIAL, but the task reports "Rewarded" and the loader's sequence
        // 7.
        queue.load(RewardedLoader(AdRequest(AdFormat.INTERSTITIAL, "queue", StubNetworkAd(5, "unit")), 7), adapter)
        idle()
        val task = server.awaitType(0).single()
        assertEquals("Rewarded", task.getString("format"))
        assertEquals(7, task.getInt("sequence"))
    }

    @Test
    fun errorCompletionFailsEveryWaitingRequestAndFreesTheSlot() {
        val failure = SdkError(3, "No fill")
        val first = loader(StubNetworkAd(5, "unit-1", failure), 1)
        val second = loader(StubNetworkAd(5, "unit-2"), 2)
        queue.load(first, adapter)
        queue.load(second, adapter)
        idle()
        // The first load's failure is passed to the waiting second request as well, so the second
        // never loads.
        assertEquals(listOf(first.request to failure, second.request to failure), errors)
        assertNull(second.loadedAd)
        assertNull(queue.activeRequest)
        assertTrue(queue.pendingRequests.isEmpty())
    }

    @Test
    fun throwingStartReachesOnErrorWithItsCause() {
        // An empty unit id throws an IllegalArgumentException when the load starts. It reaches
        // onError at once, with no idle, wrapped in a ContentLoadException whose text starts with
        // "Load ad content" and names the cause.
        val empty = loader(StubNetworkAd(5, ""), 1)
        queue.load(empty, adapter)
        val error = errors.single().second as ContentLoadException
        assertTrue(error.toString(), error.toString().startsWith("Load ad content\nCause: java.lang.IllegalArgumentException: Unit id is empty"))
        assertNull(queue.activeRequest)
    }
}
