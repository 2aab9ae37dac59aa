/*
 * Builds the source of a network with default settings, named after the network.
 */
package com.velvovik.internal.mediation

import ads.AdTypes

object AdSourceFactory {

    @JvmStatic
    fun empty() = AdSource(-1, -1, "")

    @JvmStatic
    fun create(networkId: Int) = AdSource(networkId, networkId, AdTypes.nameOf(networkId))
}
