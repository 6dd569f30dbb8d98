/*
 * Loads a splash ad for the API platform. It requests ads for the slot, takes the first material
 * if it has non-empty HTML, and builds a SplashAdWebView for it. Inside the success callback the
 * view is configured, started and added to the caller's container, then onAdViewLoaded fires. An
 * empty response or a failed request goes to onAdFailed, and destroy releases the last view built.
 */
package com.zenvenia.api

import android.app.Activity
import android.view.ViewGroup
import com.zenvenia.ad.api.view.SplashAdWebView
import com.zenvenia.ad.core.data.ApiAdResponse
import com.zenvenia.ad.core.data.PartnerAdSlotData
import com.zenvenia.ad.core.ext.logd
import com.zenvenia.ad.core.listener.SplashAdListener
import com.zenvenia.ad.core.loader.ISplashAdLoader
import com.zenvenia.ad.core.network.impl.ApiCallback
import com.zenvenia.ad.core.network.impl.HttpRequestManager

class SplashAdLoader : ISplashAdLoader {

    private var splashAdWebView: SplashAdWebView? = null

    override fun showSplashAd(
        activity: Activity,
        container: ViewGroup,
        slotData: PartnerAdSlotData,
        listener: SplashAdListener?
    ) {
        HttpRequestManager.getApiAds(
            true,
            slotData,
            object : ApiCallback<ApiAdResponse>() {
                override fun onSuccess(data: ApiAdResponse) {
                    logd("onSuccess")
                    // Only the first entry of batch_ma is used; a null or empty list gives null
                    // and takes the failure path.
                    val materialAd = data.batch_ma?.getOrNull(0)
                    val html = materialAd?.html
                    if (materialAd == null || html.isNullOrEmpty()) {
                        listener?.onAdFailed("未知错误")
                        return
                    }
                    splashAdWebView = SplashAdWebView(activity)
                    splashAdWebView?.apply {
                        // setData and setTimeOut come before loadHtml, because loadHtml starts the
                        // page and the timer and both need the size, URLs and timeout already set.
                        setData(materialAd)
                        this.adEventListener = SplashAdEventAdapter(listener)
                        setTimeOut(slotData.timeOut)
                        loadHtml(html)
                        container.addView(this)
                        listener?.onAdViewLoaded()
                    }
                }

                override fun onFail(code: Int, msg: String) {
                    logd(msg)
                    listener?.onAdFailed(msg)
                }
            }
        )
    }

    override fun resume() {

    }

    override fun destroy() {
        splashAdWebView?.release()
    }

}
