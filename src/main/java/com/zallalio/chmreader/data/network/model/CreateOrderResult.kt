/*
 * Builds an order-creation result from a JSONObject holding three string fields.
 */
package com.zallalio.chmreader.data.network.model

import org.json.JSONObject

data class CreateOrderResult(
    val orderId: String,
    val orderNo: String,
    val orderInfo: String
) {
    companion object {
        /**
         * Missing keys yield empty strings, not null; orderInfo is read from a camelCase key while
         * the other two use snake_case.
         */
        fun from(json: JSONObject): CreateOrderResult {
            return CreateOrderResult(
                orderId = json.optString("order_id"),
                orderNo = json.optString("order_no"),
                orderInfo = json.optString("orderInfo")
            )
        }
    }
}
