/*
 * Exposes the raw user JSON and its email, null when missing or empty.
 */
package com.zallalio.chmreader.data.network.api

import org.json.JSONObject

data class UserInfo(val raw: JSONObject) {
    val email: String? get() = raw.optString("email").ifEmpty { null }
}
