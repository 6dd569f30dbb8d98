/*
 * Loads a native express ad for the API platform. It requests ads for the slot, wraps the first
 * material's HTML in a plain AdWebView and passes the view to the caller through onAdViewLoaded.
 * Unlike the splash loader, it attaches nothing itself and starts no countdown, so the caller must
 * place the view. A failed request or empty response goes to onAdFailed, and destroy releases the
 * last view built.
 */
package com.zenvenia.api

import android.content.Context
import com.zenvenia.ad.api.view.AdWebView
import com.zenvenia.ad.core.data.ApiAdResponse
import com.zenvenia.ad.core.data.PartnerAdSlotData
import com.zenvenia.ad.core.ext.logd
import com.zenvenia.ad.core.listener.StreamAdListener
import com.zenvenia.ad.core.loader.IStreamAdLoader
import com.zenvenia.ad.core.network.impl.ApiCallback
import com.zenvenia.ad.core.network.impl.HttpRequestManager

class StreamAdLoader : IStreamAdLoader {

    private var adWebView: AdWebView? = null

    override fun loadNativeExpressAd(
        context: Context,
        slotData: PartnerAdSlotData,
        listener: StreamAdListener?
    ) {
        HttpRequestManager.getApiAds(
            false,
            slotData,
            object : ApiCallback<ApiAdResponse>() {
                override fun onSuccess(data: ApiAdResponse) {
                    logd("onSuccess")
                    val materialAd = data.batch_ma?.getOrNull(0)
                    val html = materialAd?.html
                    if (materialAd == null || html.isNullOrEmpty()) {
                        listener?.onAdFailed("未知错误")
                        return
                    }
                    adWebView = AdWebView(context)
                    adWebView?.apply {
                        // setData runs before loadHtml so the size and tracking URLs are in place
                        // before the page can finish and report exposure.
                        setData(materialAd)
                        this.adEventListener = StreamAdEventAdapter(listener)
                        loadHtml(html)
                        listener?.onAdViewLoaded(this)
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
        adWebView?.release()
    }

}
