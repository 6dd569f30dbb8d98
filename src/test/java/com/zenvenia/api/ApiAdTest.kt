/*
 * Tests the API platform's splash and stream loaders under Robolectric, with MockWebServer's
 * default queue dispatcher playing the ad server. setUp does the host's start-up and then creates
 * both loaders from the class names that init registered. Each test enqueues the answers it needs,
 * and the fail-fast response answers everything else, such as reports, with an empty 200 instead
 * of blocking. Listener calls are recorded in order in events, and the tests compare that list.
 * Loader answers arrive by posts to the main looper, so await polls the looper, and countdowns are
 * driven by advancing Robolectric's clock.
 */
package com.zenvenia.api

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.zenvenia.ad.api.ApiAd
import com.zenvenia.ad.api.view.AdWebView
import com.zenvenia.ad.api.view.SplashAdWebView
import com.zenvenia.ad.core.api.YqAd
import com.zenvenia.ad.core.data.AdPlatform
import com.zenvenia.ad.core.data.PartnerAdSlotData
import com.zenvenia.ad.core.listener.*
import com.zenvenia.ad.core.loader.*
import com.zenvenia.ad.core.manager.open.YqAdPlatformManager
import com.zenvenia.ad.core.network.impl.HttpRequestManager
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class ApiAdTest {
    /**
     * JUnit creates a new instance for each test, so the server, events, activity and container
     * are fresh every time.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * One entry per listener call, in call order; failures carry their message, for example
     * "failed:HTTP 500".
     */
    private val events = mutableListOf<String>()
    private var streamView: View? = null
    private val listener = object : SplashAdListener, StreamAdListener {
        override fun onAdViewLoaded() { events += "loaded" }
        override fun onAdViewLoaded(view: View) { streamView = view; events += "loaded" }
        override fun onAdFailed(msg: String) { events += "failed:$msg" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdExposure() { events += "exposure" }
        override fun onAdDismiss() { events += "dismiss" }
    }
    /**
     * The container is never attached to the activity; tests read its children directly.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val container = FrameLayout(activity)
    private lateinit var splashLoader: ISplashAdLoader
    private lateinit var streamLoader: IStreamAdLoader

    @Before
    fun setUp() {
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        HttpRequestManager.serverUrl = server.url("/ads").toString()
        YqAd.appContext = app
        ApiAd().init(app, "test")
        // As the host does: the loaders are created from the class names that init registered.
        val names = YqAdPlatformManager.platforms[AdPlatform.API]!!
        splashLoader = Class.forName(names["splash"]).newInstance() as ISplashAdLoader
        streamLoader = Class.forName(names["stream"]).newInstance() as IStreamAdLoader
    }

    @After
    fun tearDown() = server.shutdown()

    private fun ad(extra: String = "", html: String = "<p>ad</p>") =
        """{"batch_ma":[{"html":"$html","impr_url":"${server.url("/impr")}","click_url":"${server.url("/click")}",""" +
            """"landing_url":"https://landing.test/","deeplink_url":"app://open"$extra}]}"""

    /**
     * A null body enqueues nothing, for tests that enqueued their own response first. The 3000 ms
     * default makes the countdown start at "3".
     */
    private fun splash(body: String?, timeOut: Int = 3000) {
        body?.let { server.enqueue(MockResponse().setBody(it)) }
        splashLoader.showSplashAd(activity, container, PartnerAdSlotData("s1", timeOut), listener)
        await()
    }

    /** Waits for the ad server's answer to reach the main thread. */
    private fun await() {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (events.isNotEmpty()) return
            Thread.sleep(10)
        }
    }

    private fun stream(body: String = ad()): AdWebView {
        server.enqueue(MockResponse().setBody(body))
        streamLoader.loadNativeExpressAd(app, PartnerAdSlotData("s2"), listener)
        await()
        // Throws if the load failed and no view was handed over.
        return streamView as AdWebView
    }

    /**
     * The splash loader places its SplashAdWebView as the container's first child; the cast throws
     * if nothing was placed.
     */
    private fun splashView() = container.getChildAt(0) as SplashAdWebView

    private fun resolveDeeplink() {
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app"; name = "App" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://open")), handler)
    }

    /**
     * Runs every main-looper task that falls due within the given seconds, then returns the
     * countdown text; idleFor(0) runs only tasks already due.
     */
    private fun idleFor(seconds: Long): String {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return splashView().skipTextView!!.text.toString()
    }

    @Test
    fun initRegistersLoadersAndMarksPlatformAvailable() {
        val loaders = mapOf("splash" to SplashAdLoader::class.java.name, "stream" to StreamAdLoader::class.java.name)
        assertEquals(loaders, YqAdPlatformManager.platforms[AdPlatform.API])
        assertEquals(true, YqAdPlatformManager.platformStatus[AdPlatform.API.type])
    }

    @Test
    fun splashShowsFirstMaterialInContainerSizedByAd() {
        // The layout params are expected to be the raw adw and adh values, 300 by 250.
        splash(ad(""","adw":300,"adh":250"""))
        assertEquals(listOf("loaded"), events)
        // The first recorded request is the ad query, and it carries the ad type and slot id.
        assertTrue(server.takeRequest().path!!.contains("type=splash&slot_id=s1"))
        val webView = splashView().webView!!
        assertEquals("<p>ad</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        assertEquals(300 to 250, webView.layoutParams.width to webView.layoutParams.height)
    }

    @Test
    fun splashFailuresReachListenerWithoutView() {
        // The 500 is enqueued first and splash(null) adds nothing, so the ad query gets it.
        // getApiAds then calls onFail(500, "HTTP 500").
        server.enqueue(MockResponse().setResponseCode(500))
        splash(null)
        assertEquals(listOf("failed:HTTP 500"), events)
        // An empty batch_ma and a material with empty html are both expected to fail with the same
        // fixed message. events is cleared each time so that await waits for the new answer.
        for (body in listOf("""{"batch_ma":[]}""", ad(html = ""))) {
            events.clear()
            splash(body)
            assertEquals(listOf("failed:未知错误"), events)
        }
        assertEquals(0, container.childCount)
    }

    @Test
    fun countdownShowsWholeSecondsThenDismissesOnce() {
        splash(ad())
        val texts = listOf(idleFor(0), idleFor(1), idleFor(1), idleFor(1), idleFor(5))
        // 3000 ms shows whole seconds: "3" at the start, one less per second, then "0". Five
        // further seconds leave the text at "0" and add no second dismiss.
        assertEquals(listOf("3", "2", "1", "0", "0"), texts)
        assertEquals(listOf("loaded", "dismiss"), events)
    }

    @Test
    fun countdownDefaultsToTwoSecondsAndSkipTapDismisses() {
        // A timeOut of 0 gives a countdown that starts at "2".
        splash(ad(), timeOut = 0)
        assertEquals("2", idleFor(0))
        splashView().skipTextView!!.performClick()
        // Five more seconds pass the countdown's end, and still only one dismiss is expected.
        idleFor(5)
        assertEquals(listOf("loaded", "dismiss"), events)
    }

    @Test
    fun streamHandsAdWebViewWithDefaultSizeToListener() {
        // A width of 0 and a height of -1 are both expected to fall back to 320 by 480.
        val view = stream(ad(""","adw":0,"adh":-1"""))
        assertTrue(server.takeRequest().path!!.contains("type=stream&slot_id=s2"))
        assertEquals("<p>ad</p>", shadowOf(view.webView).lastLoadDataWithBaseURL.data)
        assertEquals(320 to 480, view.webView!!.layoutParams.width to view.webView!!.layoutParams.height)
    }

    @Test
    fun firstFinishedPageRaisesExposureAndReportsImpressionOnce() {
        val view = stream()
        // Removes the ad query, so the next request taken is the report.
        server.takeRequest()
        view.webViewClient.onPageFinished(view.webView, null)
        view.webViewClient.onPageFinished(view.webView, null)
        assertEquals(listOf("loaded", "exposure"), events)
        // Waits up to 5 s for the worker thread's report; the null after a further second shows
        // the second finish sent no second report.
        assertEquals("/impr", server.takeRequest(5, SECONDS)!!.path)
        assertNull(server.takeRequest(1, SECONDS))
    }

    @Test
    fun clickReportsAndOpensResolvableDeeplink() {
        val view = stream(ad(""","is_support_deeplink":1"""))
        server.takeRequest()
        resolveDeeplink()
        // The shadow now reports that the WebView can go back; the test expects exactly one goBack
        // per tap.
        shadowOf(view.webView).setCanGoBack(true)
        // Returning true means the WebView does not load the tapped URL itself.
        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view.webView!!, "https://tap.test/"))
        assertEquals(listOf("loaded", "clicked"), events)
        assertEquals("/click", server.takeRequest(5, SECONDS)!!.path)
        assertEquals("app://open", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(1, shadowOf(view.webView).goBackInvocations)
    }

    @Test
    fun clickOpensLandingWhenDeeplinkUnsupportedOrUnresolved() {
        val view = stream(ad(""","is_support_deeplink":1"""))
        shadowOf(view.webView).setCanGoBack(true)
        view.webViewClient.shouldOverrideUrlLoading(view.webView!!, "https://tap.test/")
        assertEquals("https://landing.test/", shadowOf(app).nextStartedActivity.dataString)
        resolveDeeplink()
        // The view and the test share this MaterialBean, so the next tap sees deeplinks turned off
        // even though the deeplink now resolves.
        view.materialBean!!.is_support_deeplink = 0
        view.webViewClient.shouldOverrideUrlLoading(view.webView!!, "https://tap.test/")
        assertEquals("https://landing.test/", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(2, shadowOf(view.webView).goBackInvocations)
    }

    @Test
    fun destroyDetachesAndDestroysWebViewsAndStopsCountdown() {
        splash(ad())
        val splashWebView = splashView().webView!!
        splashLoader.destroy()
        // Cleared so that stream() waits for the stream's own "loaded".
        events.clear()
        val streamWebView = stream().webView!!
        streamLoader.destroy()
        // Five seconds would outlast the 3 s countdown, so the missing "dismiss" shows that the
        // splash countdown was stopped.
        idleFor(5)
        assertEquals(listOf("loaded"), events)
        for (webView in listOf(splashWebView, streamWebView)) {
            assertNull(webView.parent)
            assertTrue(shadowOf(webView).wasDestroyCalled())
        }
        // The SplashAdWebView itself stays in the container; only its webView reference is
        // cleared.
        assertNull(splashView().webView)
    }
}
