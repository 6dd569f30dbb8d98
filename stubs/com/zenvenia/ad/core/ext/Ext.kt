// Stand-in for the ad SDK core, which is not served: its logging and screen helpers.
package com.zenvenia.ad.core.ext

import android.content.Context
import android.util.Log

fun logd(msg: String) {
    Log.d("YqAd", msg)
}

/** The display's width in pixels. */
fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
