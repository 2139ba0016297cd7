/*
 * Wraps the cloud product and subscription endpoints. Each method sends an action name and its
 * parameters through CloudApiClient.call and, on Success, maps the returned JSON into a model,
 * while Error and Failure results are returned unchanged. getPlans is the only call made without
 * requireAuth; order creation, payment confirmation, status lookup and restore all go to the same
 * subscribe endpoint and differ only in the action and parameters sent.
 */
package com.zallalio.chmreader.data.network.api

import com.zallalio.chmreader.data.network.CloudApiClient
import com.zallalio.chmreader.data.network.CloudResult
import com.zallalio.chmreader.data.network.model.CreateOrderResult
import com.zallalio.chmreader.data.network.model.ProductPlan
import com.zallalio.chmreader.data.network.model.SubscriptionInfo

/** 订阅/支付接口封装 */
object SubscribeApi {

    /** 查询可用订阅套餐，按 sort 升序 */
    suspend fun getPlans(): CloudResult<List<ProductPlan>> {
        return when (val r = CloudApiClient.call("/product-center", mapOf("action" to "getPlans"))) {
            is CloudResult.Success -> {
                // A response without a plans array yields an empty list rather than an error.
                val arr = r.data.optJSONArray("plans")
                val list = mutableListOf<ProductPlan>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // Array entries that are not JSON objects are skipped instead of failing
                        // the whole list.
                        arr.optJSONObject(i)?.let { list.add(ProductPlan.from(it)) }
                    }
                }
                // sortedBy is stable, so sort values 3, 1, 1 give 1, 1, 3 with the two equal plans
                // kept in server order.
                CloudResult.Success(list.sortedBy { it.sort })
            }
            is CloudResult.Error -> r
            is CloudResult.Failure -> r
        }
    }

    /** 创建订单（需登录） */
    suspend fun createOrder(planId: String, payChannel: String = "alipay"): CloudResult<CreateOrderResult> {
        // pay_channel falls back to "alipay" when the caller passes none.
        val params = mapOf(
            "action" to "createOrder",
            "plan_id" to planId,
            "pay_channel" to payChannel,
        )
        return when (val r = CloudApiClient.call("/subscribe-center", params, requireAuth = true)) {
            is CloudResult.Success -> CloudResult.Success(CreateOrderResult.from(r.data))
            is CloudResult.Error -> r
            is CloudResult.Failure -> r
        }
    }

    /** 确认支付（需登录），tradeNo 可空，为空时不上传 */
    suspend fun confirmPay(orderId: String, tradeNo: String? = null): CloudResult<SubscriptionInfo> {
        // Built as a mutable map so the optional trade number can be added afterwards.
        val params = mutableMapOf("action" to "confirmPay", "order_id" to orderId)
        // A null or empty tradeNo is left out of the request entirely rather than sent blank.
        if (!tradeNo.isNullOrEmpty()) params["trade_no"] = tradeNo
        return when (val r = CloudApiClient.call("/subscribe-center", params, requireAuth = true)) {
            is CloudResult.Success -> CloudResult.Success(SubscriptionInfo.from(r.data))
            is CloudResult.Error -> r
            is CloudResult.Failure -> r
        }
    }

    /** 查询当前订阅状态（需登录） */
    suspend fun getSubscription(): CloudResult<SubscriptionInfo> {
        // Returns the same SubscriptionInfo shape as confirmPay, so callers can treat both results
        // alike.
        return when (val r = CloudApiClient.call("/subscribe-center", mapOf("action" to "getSubscription"), requireAuth = true)) {
            is CloudResult.Success -> CloudResult.Success(SubscriptionInfo.from(r.data))
            is CloudResult.Error -> r
            is CloudResult.Failure -> r
        }
    }

    /** 恢复购买（需登录） */
    suspend fun restorePurchase(): CloudResult<SubscriptionInfo> {
        // Differs from getSubscription only in the action name sent; the response is parsed the
        // same way.
        return when (val r = CloudApiClient.call("/subscribe-center", mapOf("action" to "restorePurchase"), requireAuth = true)) {
            is CloudResult.Success -> CloudResult.Success(SubscriptionInfo.from(r.data))
            is CloudResult.Error -> r
            is CloudResult.Failure -> r
        }
    }
}
