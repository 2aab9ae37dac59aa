/*
 * What the app can read of one ad impression.
 */
package com.velvovik.sdk

interface ImpressionData {
    /** 1 for a bid price, 0 for a floor or an estimate, 2 when undisclosed. */
    fun getPriceAccuracy(): Int
    fun getAdUnitId(): String?
    fun getTotalRevenue(): Double
    fun getRevenue(): Double
    fun getImpressionDepth(): Int
    fun getSourceId(): Int
    fun getCreativeId(): String?
}
