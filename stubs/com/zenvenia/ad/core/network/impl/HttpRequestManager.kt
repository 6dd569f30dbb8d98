// Stand-in for the ad SDK core, which is not served: its calls to the ad server.
package com.zenvenia.ad.core.network.impl

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.zenvenia.ad.core.data.ApiAdResponse
import com.zenvenia.ad.core.data.PartnerAdSlotData
import com.zenvenia.ad.core.ext.logd
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

object HttpRequestManager {
    /** The ad server's URL: a setting that the host gives. */
    var serverUrl = ""

    /**
     * Asks the ad server for splash (true) or stream ads for the slot, off the main thread, and
     * answers on the main thread: onFail for a non-2xx answer, an I/O error or bad JSON.
     */
    fun getApiAds(splash: Boolean, slotData: PartnerAdSlotData, callback: ApiCallback<ApiAdResponse>) {
        val type = if (splash) "splash" else "stream"
        val slot = URLEncoder.encode(slotData.slotId ?: "", "UTF-8")
        thread {
            val answer: () -> Unit = try {
                val connection = URL("$serverUrl?type=$type&slot_id=$slot").openConnection() as HttpURLConnection
                val code = connection.responseCode
                if (code !in 200..299) {
                    { callback.onFail(code, "HTTP $code") }
                } else {
                    val json = connection.inputStream.reader().use { it.readText() }
                    val data = requireNotNull(Gson().fromJson(json, ApiAdResponse::class.java)) { "empty answer" }
                    ({ callback.onSuccess(data) })
                }
            } catch (e: Exception) {
                { callback.onFail(-1, e.toString()) }
            }
            Handler(Looper.getMainLooper()).post(answer)
        }
    }

    /** Sends a GET to a non-empty URL, off the main thread, and ignores the answer. */
    fun reportData(url: String?) {
        if (url.isNullOrEmpty()) return
        thread {
            try {
                (URL(url).openConnection() as HttpURLConnection).apply { responseCode; disconnect() }
            } catch (e: Exception) {
                logd("report failed: $e")
            }
        }
    }
}
