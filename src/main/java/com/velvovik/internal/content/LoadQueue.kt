/*
 * Serialises ad loading so that only one AdRequest loads at a time. load either claims the free
 * slot and starts the request, or queues it. onRequestCompleted hands the slot to the next queued
 * request by posting it back through load on the main thread. The lock guards activeRequest,
 * pendingRequests and loaders, while starting and failing requests happen outside it. cancelAll
 * empties the queue and fails every waiting request.
 */
package com.velvovik.internal.content

import ads.SdkError
import android.util.Log
import com.velvovik.internal.content.screen.RewardedLoader
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.Services
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.MainThread
import config.DebugSettings

class LoadQueue {

    /**
     * Guards activeRequest, pendingRequests and loaders; no request callback runs while it is
     * held.
     */
    @JvmField
    val lock = Any()
    @JvmField
    var activeRequest: AdRequest? = null
    /**
     * Waiting requests in arrival order; each request appears at most once.
     */
    @JvmField
    var pendingRequests = ArrayDeque<AdRequest>()
    /**
     * Filled only for NATIVE requests. It is cleared when the queue drains and replaced by
     * cancelAll.
     */
    @JvmField
    var loaders = ArrayList<ContentLoader>()

    fun load(loader: ContentLoader, mainAd: MainAdAdapter) {
        val request = loader.request
        val allowQueue = request.format == AdFormat.NATIVE

        // The loader is attached before the queue check, so a queued request can later be resumed
        // through request.loader.
        request.attachLoader(loader)

        val queueFree = synchronized(lock) {
            when (activeRequest) {
                null -> {
                    activeRequest = request
                    if (allowQueue) loaders.add(loader)
                    true
                }

                // Re-entry by the active request itself, as when continueLoading resumes it,
                // starts loading again.
                request -> true

                else -> {
                    // A request that is already waiting is not queued twice, and its new loader is
                    // not added.
                    if (!pendingRequests.contains(request)) {
                        pendingRequests.add(request)
                        if (allowQueue) loaders.add(loader)
                    }
                    false
                }
            }
        }

        if (queueFree) {
            try {
                request.attachLoader(loader)
                request.startLoading()
            } catch (e: Throwable) {
                loader.onError(request, ContentLoadException("Load ad content", e))
                return
            }

            // Rewarded loaders report REWARDED whatever the request's own format is.
            val format = if (loader is RewardedLoader) AdFormat.REWARDED
            else request.format

            mainAd.session.taskHub.createTask(0)?.apply {
                setFormat(format)
                setSequence(loader.sequence)
                run()
            }
        } else if (DebugSettings.instance.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI", request.logTag +
                        ": Another ad is already in the process of loading. The next loading will continue after the current one is completed."
            )
        }
    }

    /**
     * Resolves the adapter from the request's casId, since the queue keeps no reference to it.
     */
    private fun continueLoading(request: AdRequest, loader: ContentLoader) {
        load(loader, Services.forCasId(request.casId))
    }

    fun onRequestCompleted(completedRequest: AdRequest, error: SdkError?) {
        // Any error fails all pending requests, not only the completed one.
        if (error != null) {
            cancelAll(error)
        } else synchronized(lock) {
            val active = activeRequest
            // Another request is active and owns a loader, so only the completed request's loader
            // is removed and the active slot is kept.
            if (active != null && completedRequest !== active && active.loader != null) {
                // Completed request is not the active one: only its loader is dropped
                if (DebugSettings.instance.debugMode)
                    Log.println(Log.VERBOSE, "CAS.AI",
                        completedRequest.logTag + ": Load queue completed not active request")
                completedRequest.loader?.let {
                    loaders.remove(it)
                }
                return
            }
            if (pendingRequests.isEmpty()) {
                if (DebugSettings.instance.debugMode)
                    Log.println(Log.VERBOSE, "CAS.AI",
                        completedRequest.logTag + ": Load queue done with empty")
                activeRequest = null
                loaders.clear()
            } else {
                activeRequest = null
                // Takes queued requests until one has a loader; since activeRequest starts as
                // null, the first is always taken. Example: with the queue [A without loader, B
                // with loader], it removes A, then B, and stops with B active.
                while (pendingRequests.isNotEmpty()) {
                    if (activeRequest?.loader != null) break
                    activeRequest = pendingRequests.removeFirst()
                }

                val nextRequest = activeRequest
                if (nextRequest != null) {
                    val loader = nextRequest.loader
                    if (loader != null) {
                        if (DebugSettings.instance.debugMode)
                            Log.println(Log.VERBOSE, "CAS.AI",
                                loader.logTag + ": Load queue continue, left "
                                        + pendingRequests.size)
                        // Posted rather than called directly, so load runs outside this lock and
                        // on the main thread.
                        MainThread.post {
                            continueLoading(nextRequest, loader)
                        }
                        return
                    }
                }
                if (DebugSettings.instance.debugMode)
                    Log.println(Log.VERBOSE, "CAS.AI",
                        completedRequest.logTag + ": Load queue done")
                // Reached when the taken request has no ContentLoader; the slot is freed.
                activeRequest = null
            }
        }
    }

    fun cancelAll(error: SdkError) {
        // The collections are swapped for new ones under the lock, so the old queue can be failed
        // outside it. The active request is cleared but not notified.
        val requests = synchronized(lock) {
            val requests = pendingRequests
            pendingRequests = ArrayDeque()

            loaders = ArrayList()
            activeRequest = null

            requests
        }

        for (request in requests)
            request.onLoadFailed(error)
    }

}
