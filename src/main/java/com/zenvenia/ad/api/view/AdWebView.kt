/*
 * Shows one HTML ad in a WebView inside a FrameLayout and turns WebView events into ad events.
 * Callers set adEventListener, call setData with the MaterialBean to size the WebView and store
 * its tracking URLs, then call loadHtml; release tears the WebView down. The shared WebViewClient
 * reads materialBean for the click, deeplink, landing and impression URLs. setData must therefore
 * come before loading, or those URLs are null when a click or page finish reports them.
 */
package com.zenvenia.ad.api.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.zenvenia.ad.core.api.YqAd
import com.zenvenia.ad.core.data.MaterialBean
import com.zenvenia.ad.core.ext.getScreenWidth
import com.zenvenia.ad.core.network.impl.HttpRequestManager

open class AdWebView(context: Context) : FrameLayout(context) {

    var webView: WebView? = null
    var adEventListener: AdEventListener? = null
    var materialBean: MaterialBean? = null
    /**
     * Set by the first onPageFinished, so exposure is reported once per view even if the page
     * finishes again.
     */
    var pageFinished = false

    var webViewClient: WebViewClient = object : WebViewClient() {
        // Every navigation the page starts counts as a click. It reports the click, opens the
        // deeplink in an outside app when allowed and resolvable, and otherwise opens the landing
        // URL. Both paths return true, so the WebView never loads the target itself.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            adEventListener?.onAdClicked()
            HttpRequestManager.reportData(materialBean?.click_url)

            // The deeplink is tried only when is_support_deeplink is exactly 1 and the URL is
            // non-empty; if no activity resolves it, control falls through to the landing URL.
            if (materialBean?.is_support_deeplink == 1 && !materialBean?.deeplink_url.isNullOrEmpty()) {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(materialBean?.deeplink_url))
                if (isIntentAvailable(context, intent)) {
                    context.startActivity(intent)
                    view.goBack()
                    return true
                }
            }
            // Any exception from parsing or starting the landing activity is caught and printed,
            // and the click still returns true.
            try {
                val uri = Uri.parse(materialBean?.landing_url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            view.goBack()
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (!pageFinished) {
                adEventListener?.onAdExposure()
                HttpRequestManager.reportData(materialBean?.impr_url)
            }
            pageFinished = true
        }
    }

    init {
        webView = WebView(context)
        addView(webView)
        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView?.webViewClient = webViewClient
        // Zoom is off, and loadWithOverviewMode with useWideViewPort fits the page to the
        // WebView's width.
        webView?.settings?.apply {
            setSupportZoom(false)
            builtInZoomControls = true
            domStorageEnabled = true
            databaseEnabled = true
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
    }

    // Whether any installed activity can handle the intent
    private fun isIntentAvailable(context: Context, intent: Intent?): Boolean {
        // A null intent fails the !! check, and the caught NullPointerException reports it as
        // unavailable.
        return try {
            val packageManager = context.packageManager
            val list = packageManager.queryIntentActivities(intent!!, 0)
            list.isNotEmpty()
        } catch (e: NullPointerException) {
            false
        }
    }

    fun setData(data: MaterialBean) {
        materialBean = data
        // A missing or non-positive ad size falls back to 320x480 pixels before the screen-width
        // clamp below.
        var adw = if (data.adw > 0) data.adw else 320
        var adh = if (data.adh > 0) data.adh else 480
        // When the ad is wider than the screen, the WebView takes the screen width and keeps
        // the ad's aspect ratio. For example, a 1080 screen with a 1440x2560 ad gives 1080x1920.
        if (adw > getScreenWidth(YqAd.appContext)) {
            adh = getScreenWidth(YqAd.appContext) * adh / adw
            adw = getScreenWidth(YqAd.appContext)
        }
        // The params already exist because addView in init gave the WebView FrameLayout's
        // defaults; only width, height and centering are changed here.
        webView?.layoutParams?.width = adw
        webView?.layoutParams?.height = adh
        (webView?.layoutParams as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
    }

    open fun loadHtml(data: String) {
        // Loads the markup as a UTF-8 HTML string with no base URL, so relative links in it have
        // nothing to resolve against.
        webView?.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
    }

    /**
     * Detaches and destroys the WebView, then nulls the field, so later calls through webView do
     * nothing and a second release is a no-op.
     */
    open fun release() {
        webView?.apply {
            (parent as ViewGroup?)?.removeView(this)
            removeAllViews()
            destroy()
            webView = null
        }
    }

    /**
     * Clicks and exposure come from the WebViewClient above; dismiss comes from the splash
     * subclass and its timer.
     */
    interface AdEventListener {
        fun onAdClicked()
        fun onAdExposure()
        fun onAdDismiss()
    }

}
