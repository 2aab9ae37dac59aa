/*
 * One log line made of a message and its detail.
 */
package com.velvovik.internal

import android.util.Log

object CasLog {

    @JvmStatic
    fun print(message: String, detail: String, priority: Int, tag: String) {
        Log.println(priority, tag, message + detail)
    }
}
