/*
 * Parses membership status from a JSONObject, with isVip defaulting to false when the key is
 * absent.
 */
package com.zallalio.chmreader.data.network.model

import org.json.JSONObject

/** 会员状态响应 */
data class SubscriptionInfo(
    val isVip: Boolean,
    val planId: String?,
    val remainingDays: Int?,
    val remainingDaysText: String?
) {
    companion object {
        /**
         * remainingDays is null only when its key is missing, so {} gives null; an empty plan_id
         * or remaining_days_text becomes null.
         */
        fun from(json: JSONObject): SubscriptionInfo {
            return SubscriptionInfo(
                isVip = json.optBoolean("is_vip", false),
                planId = json.optString("plan_id").takeIf { it.isNotEmpty() },
                remainingDays = if (json.has("remaining_days")) json.optInt("remaining_days") else null,
                remainingDaysText = json.optString("remaining_days_text").takeIf { it.isNotEmpty() }
            )
        }
    }
}
