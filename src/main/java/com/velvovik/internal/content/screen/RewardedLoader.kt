/*
 * Loader of a rewarded ad; its load task reports the REWARDED format.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.ContentLoader

class RewardedLoader(request: AdRequest, sequence: Int) : ContentLoader(request, sequence)
