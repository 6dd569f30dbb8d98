// Stand-in for the ad SDK core, which is not served: the answer of an ad server call.
package com.zenvenia.ad.core.network.impl

abstract class ApiCallback<T> {
    abstract fun onSuccess(data: T)
    abstract fun onFail(code: Int, msg: String)
}
