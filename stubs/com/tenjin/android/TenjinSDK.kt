/*
 * Stand-in for the Tenjin SDK's TenjinSDK, with only the members that the Tenjin service calls.
 * It keeps the impression events it receives.
 */
package com.tenjin.android

import android.content.Context
import org.json.JSONObject

class TenjinSDK private constructor(@JvmField val apiKey: String) {

    fun eventAdImpression(json: JSONObject) {
        events.add(json)
    }

    companion object {
        @JvmField
        val events = ArrayList<JSONObject>()
        private var instance: TenjinSDK? = null

        @JvmStatic
        fun getInstance(context: Context, apiKey: String): TenjinSDK =
            instance ?: TenjinSDK(apiKey).also { instance = it }
    }
}
