// Stand-in for the ad SDK core, which is not served: the host's ad event listeners.
package com.zenvenia.ad.core.listener

import android.view.View

interface SplashAdListener {
    fun onAdViewLoaded()
    fun onAdFailed(msg: String)
    fun onAdClicked()
    fun onAdExposure()
    fun onAdDismiss()
}

interface StreamAdListener {
    /** The ad's view, for the host to place. */
    fun onAdViewLoaded(view: View)
    fun onAdFailed(msg: String)
    fun onAdClicked()
    fun onAdExposure()
    fun onAdDismiss()
}
