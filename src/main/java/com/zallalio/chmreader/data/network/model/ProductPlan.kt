/*
 * Parses one purchasable plan from a JSONObject into an immutable value with price, optional
 * original price, tag and duration fields.
 */
package com.zallalio.chmreader.data.network.model

import org.json.JSONObject

data class ProductPlan(
    val planId: String,
    val name: String,
    val desc: String,
    val price: Double,
    val priceText: String,
    val originalPrice: Double?,
    val originalPriceText: String?,
    val tag: String?,
    val durationDays: Int,
    val durationText: String?,
    val sort: Int
) {
    companion object {
        /**
         * Required strings stay empty when missing, while optional text fields turn an empty
         * string into null, so {"tag": ""} gives tag = null.
         */
        fun from(json: JSONObject): ProductPlan {
            // originalPrice is null when its key is absent or holds JSON null; price, durationDays
            // and sort fall back to 0 when missing.
            return ProductPlan(
                planId = json.optString("plan_id"),
                name = json.optString("name"),
                desc = json.optString("desc"),
                price = json.optDouble("price", 0.0),
                priceText = json.optString("price_text"),
                originalPrice = json.takeIf { it.has("original_price") && !it.isNull("original_price") }?.optDouble("original_price"),
                originalPriceText = json.optString("original_price_text").takeIf { it.isNotEmpty() },
                tag = json.optString("tag").takeIf { it.isNotEmpty() },
                durationDays = json.optInt("duration_days", 0),
                durationText = json.optString("duration_text").takeIf { it.isNotEmpty() },
                sort = json.optInt("sort", 0)
            )
        }
    }
}
