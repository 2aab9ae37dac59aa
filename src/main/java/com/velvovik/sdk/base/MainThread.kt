/*
 * Runs work on the main Looper.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

object MainThread {

    @JvmStatic
    fun post(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }

    /** Runs at once when already on the main thread, else posts. */
    @JvmStatic
    fun runOnMain(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else post(task)
    }
}
