/*
 * Keeps membership state in two state flows that are mirrored to AppPreferences, so callers see
 * the cached value at once and the server value later. initialize loads the stored values, then
 * starts a background refresh. refresh clears the state when no one is logged in, applies a
 * successful SubscribeApi result, and otherwise leaves the last state as it was. Every write goes
 * through setState, which persists the values before it publishes them.
 */
package com.zallalio.chmreader.data.service

import com.zallalio.chmreader.data.network.CloudResult
import com.zallalio.chmreader.data.network.TokenStore
import com.zallalio.chmreader.data.network.api.SubscribeApi
import com.zallalio.chmreader.data.network.model.SubscriptionInfo
import com.zallalio.chmreader.data.prefs.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 订阅状态管理器
 *
 * - 持有当前会员状态（Flow）
 * - 可调用 [refresh] 刷新
 */
object SubscriptionManager {

    private const val KEY_IS_PRO = "isProVersion"
    private const val KEY_REMAINING_TEXT = "subscriptionRemainingText"

    /**
     * The SupervisorJob keeps one failed refresh from cancelling the scope, so later refreshAsync
     * calls still launch on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _isPro = MutableStateFlow(false)
    val isPro: StateFlow<Boolean> = _isPro.asStateFlow()

    private val _remainingDaysText = MutableStateFlow<String?>(null)
    val remainingDaysText: StateFlow<String?> = _remainingDaysText.asStateFlow()

    /** 从本地读取上次保存的会员态，并异步刷新一次 */
    fun initialize() {
        _isPro.value = AppPreferences.getBoolean(KEY_IS_PRO)
        _remainingDaysText.value = AppPreferences.getString(KEY_REMAINING_TEXT)
        // 异步从服务端刷新
        refreshAsync()
    }

    /** 把最新的订阅信息写入并广播 */
    fun updateFrom(info: SubscriptionInfo) {
        setState(info.isVip, info.remainingDaysText)
    }

    /** 主动拉取一次服务端订阅状态并更新 */
    suspend fun refresh() {
        if (!TokenStore.isLoggedIn) {
            // 未登录，按免费用户处理
            clear()
            return
        }
        when (val r = SubscribeApi.getSubscription()) {
            is CloudResult.Success -> updateFrom(r.data)
            else -> { /* 请求失败时保留上次状态 */ }
        }
    }

    fun refreshAsync() {
        scope.launch { refresh() }
    }

    fun clear() {
        setState(false, null)
    }

    private fun setState(isPro: Boolean, remainingText: String?) {
        AppPreferences.putBoolean(KEY_IS_PRO, isPro)
        // A null text removes the key instead of storing null, so after clear both the saved text
        // and the flow are left empty.
        if (remainingText != null) AppPreferences.putString(KEY_REMAINING_TEXT, remainingText)
        else AppPreferences.remove(KEY_REMAINING_TEXT)
        _isPro.value = isPro
        _remainingDaysText.value = remainingText
    }
}
