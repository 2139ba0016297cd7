// Stand-in for the Alipay SDK's PayTask (billing, not rebuilt here): no cashier is shown and nothing
// is charged. payV2 answers unpaid ("4000", payment failed) unless a test's own call set another answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    /**
     * Ignores showLoading and the Activity, unlike the Alipay SDK, which shows its cashier.
     */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        lastOrderInfo = orderInfo
        return nextResult ?: mapOf("resultStatus" to "4000", "memo" to "unpaid", "result" to "")
    }

    companion object {
        /** The order string of the last payV2 call. */
        @Volatile var lastOrderInfo: String? = null

        /** Only a test sets this; null keeps the unpaid answer. */
        @Volatile var nextResult: Map<String, String>? = null
    }
}
