// Stand-in for the ad SDK core, which is not served: the host's entry points that this plug-in uses.
package com.zenvenia.ad.core.api

import android.content.Context

/** What the core calls on each ad platform plug-in at start. */
interface YqAdInit {
    fun init(context: Context, appId: String?)
}

object YqAd {
    /** The application context, set by the host before any ad is loaded. */
    lateinit var appContext: Context
}
