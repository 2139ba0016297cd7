/*
 * Persists the cloud login token, account email and a cached user-info JSON in private
 * SharedPreferences and exposes them as read-through properties. init must run before any other
 * use; until then prefs is null, so every getter yields null or false and save and clear write
 * nothing. Each save or clear then calls AuthSession.refresh, and clear also resets
 * SubscriptionManager.
 */
package com.zallalio.chmreader.data.network

import android.content.Context
import android.content.SharedPreferences

import com.zallalio.chmreader.data.service.SubscriptionManager

import org.json.JSONObject

object TokenStore {
    private const val PREF_NAME = "cloud_auth"
    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"
    private const val KEY_USER_INFO = "user_info"

    /**
     * Volatile pairs with the double-checked lock in init so other threads see the assigned
     * instance once it is non-null.
     */
    @Volatile private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs == null) {
            synchronized(this) {
                if (prefs == null) {
                    // The application context is used so the cached preferences do not hold on to
                    // whatever context the caller passed in.
                    prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                }
            }
        }
    }

    val token: String? get() = prefs?.getString(KEY_TOKEN, null)
    val email: String? get() = prefs?.getString(KEY_EMAIL, null)
    /**
     * optString gives an empty string for a missing key, which takeIf turns into null.
     */
    val nickname: String? get() = userInfo?.optString("nickname")?.takeIf { it.isNotEmpty() }

    /** 缓存的 user_info JSON，无或解析失败则 null */
    val userInfo: JSONObject? get() = prefs?.getString(KEY_USER_INFO, null)?.let { s -> runCatching { JSONObject(s) }.getOrNull() }

    /**
     * Only checks that a non-empty token is stored, not that the server still accepts it.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrEmpty()

    fun save(token: String, email: String? = null, userInfo: JSONObject? = null) {
        // Email and user info are written only when given, so a null argument keeps the previously
        // stored value while the token is always overwritten.
        prefs?.edit()?.apply {
            putString(KEY_TOKEN, token)
            email?.let { putString(KEY_EMAIL, it) }
            userInfo?.let { putString(KEY_USER_INFO, it.toString()) }
        }?.apply()
        // 通知登录态变更
        AuthSession.refresh()
    }

    /** 仅当当前登录账号为 [email]（忽略大小写与首尾空白）时清除，否则忽略 */
    fun clearIfEmailMatches(email: String) {
        val current = this.email?.trim()?.lowercase()
        if (current == null || current != email.trim().lowercase()) return
        clear()
    }

    fun clear() {
        // Removes every key in this preferences file, including email and user info.
        prefs?.edit()?.clear()?.apply()
        AuthSession.refresh()
        // 同时清空订阅态
        SubscriptionManager.clear()
    }
}
