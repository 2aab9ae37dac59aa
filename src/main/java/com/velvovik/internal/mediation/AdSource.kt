/*
 * A source of ads: its network id, its code, its name and the settings it was configured with.
 */
package com.velvovik.internal.mediation

import android.os.Bundle

class AdSource(@JvmField val id: Int, @JvmField val code: Int, @JvmField val name: String,
               private val settings: Bundle = Bundle()) {

    fun settings(): Bundle = settings
}
