/*
 * Drives the splash countdown. Each tick shows the whole seconds left in skipTextView, truncated
 * so that 1999 ms shows 1. On finish it shows 0 and raises onAdDismiss through the view's
 * listener.
 */
package com.zenvenia.api

import android.os.CountDownTimer
import com.zenvenia.ad.api.view.SplashAdWebView
import com.zenvenia.ad.core.ext.logd

class SplashCountDownTimer(
    private val splashAdWebView: SplashAdWebView,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        logd("倒计时结束")
        splashAdWebView.skipTextView?.text = "0"
        splashAdWebView.adEventListener?.onAdDismiss()
    }

    override fun onTick(millisUntilFinished: Long) {
        logd("倒计时：$millisUntilFinished")
        val second: Long = millisUntilFinished / 1000
        splashAdWebView.skipTextView?.text = second.toString()
    }

}
