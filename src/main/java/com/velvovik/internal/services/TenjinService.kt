/*
 * Sends impression events to the Tenjin SDK, which the app may include: its instance and event
 * method are found by reflection, with the app's Tenjin key.
 */
package com.velvovik.internal.services

import android.content.Context
import android.util.Log
import com.velvovik.internal.CasLog
import com.velvovik.internal.ErrorFormatter
import org.json.JSONObject
import java.lang.reflect.Method

class TenjinService(@JvmField val key: String) {

    @JvmField
    var instance: Any? = null
    @JvmField
    var eventMethod: Method? = null

    /** Returns the SDK's instance, or null without the SDK's class. */
    fun initialize(sdkClass: Class<*>?): Any? {
        if (sdkClass == null) return null
        try {
            instance = sdkClass.getMethod("getInstance", Context::class.java, String::class.java)
                .invoke(null, Services.app.context, key)
            eventMethod = sdkClass.getMethod("eventAdImpression", JSONObject::class.java)
        } catch (e: Throwable) {
            CasLog.print("Tenjin Service: Initialize failed",
                ErrorFormatter.appendTo(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
        return instance
    }
}
