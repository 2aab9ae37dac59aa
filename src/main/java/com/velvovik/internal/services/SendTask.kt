/*
 * One stats event: its type, the casId, the ad and its source, the format and a value. run()
 * POSTs them as JSON to the hub's URL off the main thread; a task made directly sends to its
 * casId's taskHub. schedule() runs it after the delay on the main thread.
 */
package com.velvovik.internal.services

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velvovik.internal.CasLog
import com.velvovik.internal.ErrorFormatter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import config.DebugSettings
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class SendTask(@JvmField val type: Int, @JvmField val casId: String, private var ad: MediationAd?,
               private var sourceId: Int, private var format: AdFormat?, private var value: Double?) : Runnable {

    @JvmField
    var url: String? = null
    private var delay = 0L
    private var sequence = 0

    fun setFormat(format: AdFormat) {
        this.format = format
    }

    fun setAd(ad: MediationAd, value: Double?) {
        this.ad = ad
        this.value = value
        sourceId = ad.networkId
    }

    fun setDelay(delay: Long) {
        this.delay = delay
    }

    fun setSequence(sequence: Int) {
        this.sequence = sequence
    }

    fun schedule() {
        Handler(Looper.getMainLooper()).postDelayed(this, delay)
    }

    override fun run() {
        val target = url ?: Services.forCasId(casId).currentSession().taskHub.url ?: return
        val body = JSONObject().put("type", type).put("cas_id", casId)
            .put("format", format?.formatName).put("source_id", sourceId)
            .put("unit_id", ad?.unitId).put("creative_id", ad?.creativeId)
            .put("value", value).put("sequence", sequence).toString()
        Thread {
            try {
                val connection = URL(target).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code = connection.responseCode
                connection.disconnect()
                if (DebugSettings.instance.debugMode)
                    Log.println(Log.VERBOSE, "CAS.AI", "Service: Task $type sent, response $code")
            } catch (e: Throwable) {
                CasLog.print("Service: Task $type failed",
                    ErrorFormatter.appendTo(e, StringBuilder(": ")), Log.WARN, "CAS.AI")
            }
        }.start()
    }
}
