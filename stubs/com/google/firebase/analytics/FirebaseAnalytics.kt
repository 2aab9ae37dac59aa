/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics, with only the members that the analytics
 * service calls. It keeps the events it receives, as name and parameters.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        @JvmField
        val events = ArrayList<Pair<String, Bundle?>>()
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
