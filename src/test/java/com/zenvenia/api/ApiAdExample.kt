/*
 * Runs the splash and stream loaders that ApiAd.init registers from start to end under
 * Robolectric. A MockWebServer answers every path starting with /ads with the JSON file named by
 * the ad.json system property, and answers every other path with an empty 200. Before the file is
 * served, each quoted value starting with /report is rewritten to an absolute URL on the same
 * server, so report requests are recorded too. The run waits for both loaders to answer, then
 * drives the page-finished and link-tap callbacks by hand and advances the splash countdown until
 * it dismisses. It then destroys the loaders and prints every path the server received, with no
 * assertions.
 */
package com.zenvenia.api

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.zenvenia.ad.api.ApiAd
import com.zenvenia.ad.api.view.AdWebView
import com.zenvenia.ad.api.view.SplashAdWebView
import com.zenvenia.ad.core.api.YqAd
import com.zenvenia.ad.core.data.AdPlatform
import com.zenvenia.ad.core.data.PartnerAdSlotData
import com.zenvenia.ad.core.listener.SplashAdListener
import com.zenvenia.ad.core.listener.StreamAdListener
import com.zenvenia.ad.core.loader.ISplashAdLoader
import com.zenvenia.ad.core.loader.IStreamAdLoader
import com.zenvenia.ad.core.manager.open.YqAdPlatformManager
import com.zenvenia.ad.core.network.impl.HttpRequestManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start: does the host's part (the ad SDK core is not served) with OkHttp's MockWebServer
 * standing in for the ad server, on the ad JSON file -Dad.json, with the slot's -Dad.timeOut.
 * Paths in the JSON's report URLs are sent to the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ApiAdExample {
    /**
     * Counts the answers from both loaders, loaded or failed; the wait loop stops at 2, one answer
     * from each loader.
     */
    private var answers = 0
    /**
     * Set by onAdDismiss; it is the only way out of the countdown loop.
     */
    private var dismissed = false
    /**
     * The stream ad's view, which is only reachable through the listener because the stream loader
     * hands it over instead of placing it.
     */
    private var streamView: AdWebView? = null

    /**
     * One class serves both listener interfaces; name only prefixes the printed lines.
     */
    private inner class Listener(val name: String) : SplashAdListener, StreamAdListener {
        override fun onAdViewLoaded() { println("$name: onAdViewLoaded"); answers++ }
        /**
         * Delegates to the no-argument overload so that a stream load counts as exactly one
         * answer; the cast throws if the loader hands over any other View type.
         */
        override fun onAdViewLoaded(view: View) { streamView = view as AdWebView; onAdViewLoaded() }
        override fun onAdFailed(msg: String) { println("$name: onAdFailed($msg)"); answers++ }
        override fun onAdClicked() = println("$name: onAdClicked")
        override fun onAdExposure() = println("$name: onAdExposure")
        override fun onAdDismiss() { println("$name: onAdDismiss"); dismissed = true }
    }

    @Test
    fun run() {
        val server = MockWebServer()
        val json = File(System.getProperty("ad.json")).readText().replace("\"/report", "\"${server.url("/report")}")
        // A custom dispatcher replaces MockWebServer's one-shot queue, so any number of ad queries
        // and reports all get an answer.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/ads")) MockResponse().setBody(json) else MockResponse()
        }
        // The loaders query this URL with ?type=…&slot_id=… appended, so the path still starts
        // with /ads.
        HttpRequestManager.serverUrl = server.url("/ads").toString()
        val app = RuntimeEnvironment.getApplication()
        YqAd.appContext = app
        ApiAd().init(app, "example")
        // Fails with NullPointerException if init registered no loaders for the API platform.
        val names = YqAdPlatformManager.platforms[AdPlatform.API]!!
        println("registered ${AdPlatform.API}: $names, available: ${YqAdPlatformManager.platformStatus[AdPlatform.API.type]}")
        // The loaders are created by reflection from the registered names, as the host does; this
        // needs a public no-argument constructor.
        val splash = Class.forName(names["splash"]).newInstance() as ISplashAdLoader
        val stream = Class.forName(names["stream"]).newInstance() as IStreamAdLoader

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity).also { activity.setContentView(it) }
        // A missing ad.timeOut property gives 0; a non-numeric value makes toInt throw.
        val slotData = PartnerAdSlotData("example-slot", System.getProperty("ad.timeOut", "0").toInt())
        splash.showSplashAd(activity, container, slotData, Listener("splash"))
        // Both ad queries run on worker threads at the same time, so their answers may arrive in
        // either order.
        stream.loadNativeExpressAd(app, slotData, Listener("stream"))
        // Answers are posted to the main looper from other threads, so one idle may find nothing
        // yet. Each round runs the looper, checks the count and sleeps 10 ms, giving up after 1000
        // rounds.
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 1..1000) {
            looper.idle()
            if (answers == 2) break
            Thread.sleep(10)
        }

        // Robolectric's WebView renders nothing: the page finishes and a link is tapped here.
        val splashView = container.getChildAt(0) as SplashAdWebView?
        for ((name, view) in listOf("splash" to splashView, "stream" to streamView)) {
            // A failed load leaves no view, so that ad is skipped.
            view ?: continue
            println("$name: page finished, twice")
            // Called twice to show that the exposure and impression report happen only on the
            // first finish.
            repeat(2) { view.webViewClient.onPageFinished(view.webView, null) }
            println("$name: link tapped")
            // Goes through the loader's click handling, which reports the click and may start an
            // activity for the deeplink or landing URL.
            view.webViewClient.shouldOverrideUrlLoading(view.webView!!, "https://landing.example/")
            // nextStartedActivity removes the intent it returns, and gives null when nothing was
            // started.
            println("$name: opened ${shadowOf(app).nextStartedActivity?.dataString}")
        }
        // Each round prints the skip text and then advances Robolectric's clock by one second, so
        // the countdown runs without real waiting. The loop ends only once onAdDismiss has fired.
        while (splashView != null) {
            println("splash: skip text ${splashView.skipTextView?.text}")
            if (dismissed) break
            looper.idleFor(Duration.ofSeconds(1))
        }

        splash.destroy()
        stream.destroy()
        println("loaders destroyed")
        // Reports are sent from background threads; any report still in flight after this second
        // is not counted in requestCount.
        Thread.sleep(1000) // the reports are sent off the main thread
        // requestCount is the number received so far; each takeRequest returns the next one in
        // arrival order.
        repeat(server.requestCount) { println("ad server got: ${server.takeRequest().path}") }
        server.shutdown()
    }
}
