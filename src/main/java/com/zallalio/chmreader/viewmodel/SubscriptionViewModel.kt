/*
 * Drives the subscription screen through one MutableStateFlow. Plans load from SubscribeApi over
 * placeholders at init. A purchase checks login, the selection and whether prices have loaded,
 * then creates an order, pays through AlipayHelper, confirms with the server and hands the result
 * to SubscriptionManager. isPurchasing is set before either network flow starts and cleared by
 * every result branch, so purchase and restore can't overlap. needLogin, purchaseSuccess and
 * showErrorAlert are one-shot flags that the UI clears through the consume and dismiss methods.
 */
package com.zallalio.chmreader.viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zallalio.chmreader.data.network.AuthSession
import com.zallalio.chmreader.data.network.CloudResult
import com.zallalio.chmreader.data.network.api.SubscribeApi
import com.zallalio.chmreader.data.network.model.ProductPlan
import com.zallalio.chmreader.data.network.pay.AlipayHelper
import com.zallalio.chmreader.data.service.SubscriptionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The ids match the default selectedPlanId "yearly". isPriceLoading = true makes purchase refuse
 * these entries until real plans replace them.
 */
internal val placeholderPlans = listOf(
    PlanUi(
        id = "monthly",
        title = "会员月卡",
        description = "30天",
        priceText = "",
        originalPriceText = null,
        badgeText = null,
        isPriceLoading = true
    ),
    PlanUi(
        id = "yearly",
        title = "会员年卡",
        description = "365天",
        priceText = "",
        originalPriceText = null,
        badgeText = "推荐",
        isPriceLoading = true
    ),
    PlanUi(
        id = "lifetime",
        title = "终身会员",
        description = "一次购买，永久使用",
        priceText = "",
        originalPriceText = null,
        badgeText = null,
        isPriceLoading = true
    )
)

/**
 * 订阅方案页 ViewModel：
 * - 加载方案列表
 * - 创建订单并通过支付宝 SDK 支付
 * - 支付成功后调用确认接口并刷新订阅状态
 * - 恢复购买
 *
 * 未登录不可购买 / 恢复购买，只标记 needLogin。
 */
class SubscriptionViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(SubscriptionUiState())
    val uiState: StateFlow<SubscriptionUiState> = _uiState.asStateFlow()

    init {
        loadPlans()
    }

    /** 加载订阅方案。 */
    fun loadPlans() {
        // isLoading is set synchronously and the old error is cleared, so a retry shows the
        // spinner before the request returns.
        _uiState.update { it.copy(isLoading = true, loadErrorMessage = null) }
        viewModelScope.launch {
            when (val result = SubscribeApi.getPlans()) {
                is CloudResult.Success -> {
                    val plans = result.data.map { it.toUi() }
                    // 选中态：优先保留用户已选；否则选带角标的方案；再否则取首个；都没有则保持原选中
                    _uiState.update { state ->
                        val selected = plans.firstOrNull { it.id == state.selectedPlanId }
                        // Example: the selection is "yearly" and the server returns only "monthly"
                        // and a tagged "lifetime". No selected match exists, so the tagged
                        // "lifetime" wins. With an empty list every fallback fails and the old id
                        // is kept.
                        val badged = plans.firstOrNull { it.badgeText != null }
                        val selectedId = selected?.id
                            ?: badged?.id
                            ?: plans.firstOrNull()?.id
                            ?: state.selectedPlanId
                        // An empty result keeps the placeholders, which are still price-loading,
                        // so purchase stays blocked while the error message is shown.
                        state.copy(
                            isLoading = false,
                            plans = if (plans.isEmpty()) state.plans else plans,
                            selectedPlanId = selectedId,
                            loadErrorMessage = if (plans.isEmpty()) "暂无可用方案" else null,
                        )
                    }
                }
                is CloudResult.Error -> {
                    // Error and Failure differ only in the message, and the current plans are left
                    // in place.
                    _uiState.update { it.copy(isLoading = false, loadErrorMessage = "订阅方案加载失败，请稍后重试") }
                }
                is CloudResult.Failure -> {
                    _uiState.update { it.copy(isLoading = false, loadErrorMessage = "网络异常，请稍后重试") }
                }
            }
        }
    }

    /** 选择方案。 */
    fun selectPlan(planId: String) {
        _uiState.update { it.copy(selectedPlanId = planId) }
    }

    /**
     * 发起购买。
     * @param activity 用于拉起支付宝 SDK（Activity context）
     */
    fun purchase(activity: Activity) {
        val state = _uiState.value
        // A second tap while a purchase or restore runs is ignored.
        if (state.isPurchasing) return
        if (!AuthSession.isLoggedIn.value) {
            _uiState.update { it.copy(needLogin = true) }
            return
        }
        // A null selection becomes the empty string, so one check covers both null and empty ids.
        val planId = state.selectedPlanId.orEmpty()
        if (planId.isEmpty()) {
            showAlert("请先选择订阅方案")
            return
        }
        // 价格未加载完成前禁用购买，避免用占位文案提交订单
        val target = state.plans.firstOrNull { it.id == planId }
        // An id missing from the list, or a placeholder, triggers a reload so a later tap can
        // succeed.
        if (target == null || target.isPriceLoading) {
            showAlert("订阅方案加载失败，请稍后重试")
            loadPlans()
            return
        }

        // The flag is set before launching, so the guard above rejects repeat calls at once.
        _uiState.update { it.copy(isPurchasing = true) }
        viewModelScope.launch {
            val order = when (val result = SubscribeApi.createOrder(planId)) {
                is CloudResult.Success -> result.data
                is CloudResult.Error -> {
                    // finishWithAlert clears isPurchasing before return@launch ends the coroutine,
                    // so no order means no payment attempt.
                    finishWithAlert("创建订单失败，请稍后重试"); return@launch
                }
                is CloudResult.Failure -> {
                    finishWithAlert("网络异常，请稍后重试"); return@launch
                }
            }

            when (val pay = AlipayHelper.pay(activity, order.orderInfo)) {
                is AlipayHelper.Result.Success -> {
                    confirmAndFinish(order.orderId, pay.tradeNo)
                }
                // A pending payment is not confirmed here, and the message sends the user to
                // restore later.
                AlipayHelper.Result.Processing ->
                    finishWithAlert("支付处理中，请稍后在订阅页恢复购买")
                AlipayHelper.Result.Canceled ->
                    finishWithAlert("已取消支付")
                is AlipayHelper.Result.Failed ->
                    finishWithAlert("支付失败，请重试")
            }
        }
    }

    private suspend fun confirmAndFinish(orderId: String, tradeNo: String) {
        // An empty trade number is sent as null.
        when (val confirm = SubscribeApi.confirmPay(orderId, tradeNo.ifEmpty { null })) {
            is CloudResult.Success -> {
                // The confirmed status is applied locally at once, and a background refresh is
                // then requested.
                SubscriptionManager.updateFrom(confirm.data)
                SubscriptionManager.refreshAsync()
                _uiState.update {
                    it.copy(
                        isPurchasing = false,
                        purchaseSuccess = true,
                    )
                }
            }
            is CloudResult.Error -> finishWithAlert("订阅激活失败，请尝试恢复购买")
            is CloudResult.Failure -> finishWithAlert("订阅激活失败，请尝试恢复购买")
        }
    }

    /** 恢复购买。 */
    fun restorePurchases() {
        // The isPurchasing guard is shared with purchase, so the two flows can't run at the same
        // time.
        if (_uiState.value.isPurchasing) return
        if (!AuthSession.isLoggedIn.value) {
            _uiState.update { it.copy(needLogin = true) }
            return
        }
        _uiState.update { it.copy(isPurchasing = true) }
        viewModelScope.launch {
            when (val result = SubscribeApi.restorePurchase()) {
                is CloudResult.Success -> {
                    SubscriptionManager.updateFrom(result.data)
                    // The status is stored even when it is not VIP, and only then is the user
                    // alerted.
                    if (result.data.isVip) {
                        _uiState.update { it.copy(isPurchasing = false, purchaseSuccess = true) }
                    } else {
                        finishWithAlert("未找到可恢复的订阅")
                    }
                }
                is CloudResult.Error -> finishWithAlert("恢复购买失败，请稍后重试")
                is CloudResult.Failure -> finishWithAlert("网络异常，请稍后重试")
            }
        }
    }

    /** 清掉当前 alert message。 */
    fun dismissError() {
        _uiState.update { it.copy(showErrorAlert = false, errorMessage = null) }
    }

    /** 清掉 needLogin 标志 */
    fun consumeNeedLogin() {
        _uiState.update { it.copy(needLogin = false) }
    }

    /** 清掉 purchaseSuccess 标志 */
    fun consumePurchaseSuccess() {
        _uiState.update { it.copy(purchaseSuccess = false) }
    }

    // Unlike finishWithAlert this leaves isPurchasing alone, since it is used only before a
    // purchase starts.
    private fun showAlert(message: String) {
        _uiState.update { it.copy(showErrorAlert = true, errorMessage = message) }
    }

    private fun finishWithAlert(message: String) {
        _uiState.update {
            it.copy(
                isPurchasing = false,
                showErrorAlert = true,
                errorMessage = message,
            )
        }
    }

    // isPriceLoading is not passed, so loaded plans take PlanUi's default. Example: price 12.5
    // becomes "¥12.50", and a null or zero price falls back to the server's priceText. An empty
    // desc falls back to durationText, then to "".
    private fun ProductPlan.toUi(): PlanUi {
        return PlanUi(
            id = planId,
            title = name,
            description = desc.ifEmpty { durationText ?: "" },
            priceText = formatPrice(price) ?: priceText,
            originalPriceText = formatPrice(originalPrice) ?: originalPriceText,
            badgeText = tag,
        )
    }

    /**
     * 金额本地格式化为 ¥xx.xx。
     * 空值或非正数返回 null，由调用点回退到服务端下发的文案。
     */
    private fun formatPrice(value: Double?): String? =
        if (value == null || value <= 0.0) null else "¥${"%.2f".format(java.util.Locale.US, value)}"
}
