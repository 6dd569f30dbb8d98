/*
 * Registers the API platform's loaders with YqAdPlatformManager. It maps the "splash" and "stream"
 * keys to the class names of SplashAdLoader and StreamAdLoader, adds that map under
 * AdPlatform.API, then sets the platform's status to true; appId is never read.
 */
package com.zenvenia.ad.api

import android.content.Context
import com.zenvenia.ad.core.api.YqAdInit
import com.zenvenia.ad.core.data.AdPlatform
import com.zenvenia.ad.core.manager.open.YqAdPlatformManager
import com.zenvenia.api.SplashAdLoader
import com.zenvenia.api.StreamAdLoader

class ApiAd : YqAdInit {

    override fun init(context: Context, appId: String?) {
        val adapters = mutableMapOf<String, String>()
        adapters["splash"] = SplashAdLoader::class.java.name
        adapters["stream"] = StreamAdLoader::class.java.name
        YqAdPlatformManager.addPlatform(AdPlatform.API, adapters)
        YqAdPlatformManager.updatePlatformStatus(AdPlatform.API.type, true)
    }

}
