/*
 * Forwards each AdWebView event to the given SplashAdListener after a debug log; with a null
 * listener, only the log happens.
 */
package com.zenvenia.api

import com.zenvenia.ad.api.view.AdWebView
import com.zenvenia.ad.core.ext.logd
import com.zenvenia.ad.core.listener.SplashAdListener

class SplashAdEventAdapter(private val callback: SplashAdListener?) :
    AdWebView.AdEventListener {

    override fun onAdClicked() {
        logd("onAdClicked")
        callback?.onAdClicked()
    }

    override fun onAdExposure() {
        logd("onAdExposure")
        callback?.onAdExposure()
    }

    override fun onAdDismiss() {
        logd("onAdDismiss")
        callback?.onAdDismiss()
    }

}
