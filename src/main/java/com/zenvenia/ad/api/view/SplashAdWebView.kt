/*
 * Splash variant of AdWebView that overlays a skip view in the top-end corner and starts a
 * SplashCountDownTimer when the HTML loads. The timer writes the seconds left into skipTextView
 * and dismisses the ad when it ends. Tapping the text cancels the timer and dismisses early.
 */
package com.zenvenia.ad.api.view

import android.content.Context
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvenia.ad.api.R
import com.zenvenia.api.SplashCountDownTimer

/**
 * 开屏广告
 */
class SplashAdWebView(context: Context) : AdWebView(context) {

    private var countDownTimer: CountDownTimer? = null
    /**
     * Countdown length in milliseconds; it must be set before loadHtml, since that is when the
     * timer is built.
     */
    private var timeOut: Int = 2000
    var skipTextView: TextView? = null

    init {
        addView(createSkipView(context), getSkipViewLayoutParams())
    }

    private fun getSkipViewLayoutParams(): ViewGroup.LayoutParams {
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.TOP or Gravity.END
        params.topMargin = 50
        params.rightMargin = 30
        return params
    }

    fun setTimeOut(timeOut: Int) {
        if (timeOut > 0) {
            this.timeOut = timeOut
        }
    }

    override fun loadHtml(data: String) {
        webView?.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
        // The earlier timer is cancelled first, so a second loadHtml restarts the countdown
        // instead of running two.
        countDownTimer?.cancel()
        countDownTimer = null
        countDownTimer = SplashCountDownTimer(this, timeOut.toLong(), 1000).apply {
            start()
        }
    }

    override fun release() {
        super.release()
        countDownTimer?.cancel()
        countDownTimer = null
    }

    private fun createSkipView(context: Context): View {
        val skipView = View.inflate(context, R.layout.layout_splash_skip_view, null)
        skipTextView = skipView.findViewById(R.id.time)
        // Tapping the countdown text stops the countdown and dismisses the ad early.
        skipTextView?.setOnClickListener {
            countDownTimer?.cancel()
            adEventListener?.onAdDismiss()
        }
        return skipView
    }

}
