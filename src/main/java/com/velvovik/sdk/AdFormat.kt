/*
 * Ad formats; formatName is the name used in log lines and reports.
 */
package com.velvovik.sdk

enum class AdFormat(@JvmField val formatName: String) {
    BANNER("Banner"),
    INTERSTITIAL("Interstitial"),
    REWARDED("Rewarded"),
    NATIVE("Native");

    /** Full-screen formats: interstitial and rewarded. */
    val isInterstitial: Boolean
        get() = this == INTERSTITIAL || this == REWARDED
}
