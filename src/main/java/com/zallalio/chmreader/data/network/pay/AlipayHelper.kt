/*
 * Wraps an Alipay app payment as a suspend call. pay runs PayTask.payV2 off the main thread and
 * maps its resultStatus to a Result case. On success it passes the raw result JSON to parseTradeNo
 * to get the trade number.
 */
package com.zallalio.chmreader.data.network.pay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 支付宝 App 支付的协程封装。
 *
 * 支付成功时从支付宝返回的 result JSON 中读取 trade_no，放入 [Result.Success]。
 */
object AlipayHelper {

    private const val TAG = "AlipayHelper"
    private const val STATUS_SUCCESS = "9000"
    private const val STATUS_PROCESSING = "8000"
    private const val STATUS_CANCEL = "6001"

    sealed class Result {
        data class Success(val tradeNo: String) : Result()
        object Processing : Result()
        object Canceled : Result()
        data class Failed(val status: String) : Result()
    }

    /**
     * @param orderInfo 传给 PayTask.payV2 的订单信息串
     */
    suspend fun pay(activity: Activity, orderInfo: String): Result = withContext(Dispatchers.IO) {
        val task = PayTask(activity)
        val map: Map<String, String> = task.payV2(orderInfo, true)
        // A missing resultStatus matches no constant, so it falls through to Failed with an empty
        // status.
        val status = map["resultStatus"] ?: ""
        when (status) {
            // Success depends only on resultStatus, so a result JSON without a trade number still
            // gives Success, with an empty tradeNo.
            STATUS_SUCCESS -> Result.Success(parseTradeNo(map["result"] ?: ""))
            STATUS_PROCESSING -> Result.Processing
            STATUS_CANCEL -> Result.Canceled
            else -> Result.Failed(status)
        }
    }

    /** 从支付宝 result JSON 中取 alipay_trade_app_pay_response.trade_no，取不到时退回顶层 trade_no。 */
    internal fun parseTradeNo(result: String): String {
        if (result.isBlank()) return ""
        // Any parse error is swallowed and returns an empty string, so callers must treat an empty
        // tradeNo as unknown.
        return try {
            val obj = JSONObject(result)
            // For example, {"alipay_trade_app_pay_response":{"trade_no":"A"},"trade_no":"B"} gives
            // "A". If the nested object is missing or its trade_no is empty, it gives "B".
            val inner = obj.optJSONObject("alipay_trade_app_pay_response")
            (inner?.optString("trade_no")?.takeIf { it.isNotEmpty() }
                ?: obj.optString("trade_no", "")).orEmpty()
        } catch (_: Exception) { "" }
    }
}
