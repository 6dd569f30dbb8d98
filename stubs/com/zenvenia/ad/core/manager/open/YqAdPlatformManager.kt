// Stand-in for the ad SDK core, which is not served: where platforms register their loaders.
package com.zenvenia.ad.core.manager.open

import com.zenvenia.ad.core.data.AdPlatform

object YqAdPlatformManager {
    /** Loader class names by ad type ("splash", "stream"), for each platform. */
    val platforms = mutableMapOf<AdPlatform, Map<String, String>>()

    /** Whether each platform, by its type, is available. */
    val platformStatus = mutableMapOf<String, Boolean>()

    fun addPlatform(platform: AdPlatform, adapters: Map<String, String>) {
        platforms[platform] = adapters
    }

    fun updatePlatformStatus(type: String, available: Boolean) {
        platformStatus[type] = available
    }
}
