// Stand-in for the ad SDK core, which is not served: the platform key and the ad server's data.
package com.zenvenia.ad.core.data

enum class AdPlatform(val type: String) {
    API("api")
}

/** One ad material of the ad server's answer; field names follow its JSON. */
class MaterialBean(
    var html: String? = null,
    var adw: Int = 0,
    var adh: Int = 0,
    var impr_url: String? = null,
    var click_url: String? = null,
    var landing_url: String? = null,
    var deeplink_url: String? = null,
    var is_support_deeplink: Int = 0
)

class ApiAdResponse(var batch_ma: List<MaterialBean>? = null)

/** The host's ad slot: its id goes to the ad server; timeOut is the splash countdown in ms. */
class PartnerAdSlotData(var slotId: String? = null, var timeOut: Int = 0)
