/*
 * The settings of one casId's session: the state flags and multiplier, the session parameters and
 * the hubs that tasks are sent through.
 */
package com.velvovik.internal.main

import com.velvovik.internal.content.MapExtras
import com.velvovik.internal.services.TaskHub

class AdSession(@JvmField val state: State, @JvmField val params: MapExtras,
                @JvmField val eventHub: TaskHub, @JvmField val taskHub: TaskHub) {

    /**
     * flags: 0x80 bid and 0x100 floor reporting, 0x200 revenue multiplier, 0x400 and 0x800 bundled
     * reporting, 0x1000 Tenjin events.
     */
    class State(@JvmField var flags: Int, @JvmField var multiplier: Float, @JvmField var depth: Int) {
        @JvmField
        var bundleRevenue = 0L
    }
}
