/*
 * The SDK's entry for one casId. Creating it starts the module: Services gets the app's context
 * and finds this adapter by its casId from then on.
 */
package com.velvovik.internal.main

import android.content.Context
import com.velvovik.internal.services.Services

class MainAdAdapter(context: Context, @JvmField val casId: String, @JvmField val session: AdSession) {

    init {
        Services.app.context = context.applicationContext
        Services.adapters[casId] = this
    }

    fun currentSession(): AdSession = session
}
