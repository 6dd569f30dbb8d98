// Stand-in for the ad SDK core, which is not served: the loaders that a platform registers.
package com.zenvenia.ad.core.loader

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.zenvenia.ad.core.data.PartnerAdSlotData
import com.zenvenia.ad.core.listener.SplashAdListener
import com.zenvenia.ad.core.listener.StreamAdListener

interface ISplashAdLoader {
    fun showSplashAd(
        activity: Activity,
        container: ViewGroup,
        slotData: PartnerAdSlotData,
        listener: SplashAdListener?
    )

    fun resume()
    fun destroy()
}

interface IStreamAdLoader {
    fun loadNativeExpressAd(context: Context, slotData: PartnerAdSlotData, listener: StreamAdListener?)
    fun resume()
    fun destroy()
}
