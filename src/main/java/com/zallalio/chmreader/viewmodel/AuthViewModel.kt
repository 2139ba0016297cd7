/*
 * Drives the login, register and reset-password screens by keeping one AuthUiState in a StateFlow
 * that every method changes through copy. Input handlers write fields directly, while
 * sendEmailCode, submit and resetPassword check the input locally first, then launch a coroutine
 * in viewModelScope that calls UserApi and turns the CloudResult into a toast message held in the
 * state. Code-send cooldowns are remembered per email and scene in codeSendAtMap, so switching
 * tab, mode or email can resume the remaining seconds through restoreCountdown. A single
 * countdownJob ticks the countdown field down once per second. The UI must clear toastMessage and
 * authSuccess itself after showing them.
 */
package com.zallalio.chmreader.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zallalio.chmreader.data.network.CloudResult
import com.zallalio.chmreader.data.network.CloudUserMessages
import com.zallalio.chmreader.data.network.api.UserApi
import com.zallalio.chmreader.data.service.SubscriptionManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 登录 / 注册 / 忘记密码页面 ViewModel。
 */
class AuthViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * startCountdown cancels this job before assigning a new one, so at most one ticker changes
     * countdown at a time.
     */
    private var countdownJob: Job? = null
    /**
     * Maps codeSendKey values to the wall-clock millis of the last send. Entries are never
     * removed, so a cooldown outlives tab, mode and form resets for the life of this ViewModel.
     */
    private val codeSendAtMap: MutableMap<String, Long> = mutableMapOf()
    private val codeSendIntervalSec = 60

    // ── 输入变更 ──────────────────────────────────────────────────

    fun onEmailChange(value: String) {
        // The comparison runs against the old state before the update, so typing the same value
        // again keeps the password and code fields.
        val emailChanged = value != _uiState.value.email
        _uiState.update {
            it.copy(
                email = value,
                // 邮箱变化时自动清空密码和验证码
                password = if (emailChanged) "" else it.password,
                confirmPassword = if (emailChanged) "" else it.confirmPassword,
                verifyCode = if (emailChanged) "" else it.verifyCode
            )
        }
        // 邮箱变化后，检查新账号是否有发码冷却
        if (_uiState.value.pageMode == AuthPageMode.AUTH &&
            _uiState.value.currentTab == AuthTab.REGISTER
        ) {
            // Only the register tab resumes a cooldown here; in RESET mode or on the login tab an
            // email change leaves countdown as it is.
            restoreCountdown("register")
        }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value) }
    }

    fun onConfirmPasswordChange(value: String) {
        _uiState.update { it.copy(confirmPassword = value) }
    }

    fun onVerifyCodeChange(value: String) {
        _uiState.update { it.copy(verifyCode = value) }
    }

    fun onResetPasswordChange(value: String) {
        _uiState.update { it.copy(resetPassword = value) }
    }

    fun onResetConfirmPasswordChange(value: String) {
        _uiState.update { it.copy(resetConfirmPassword = value) }
    }

    fun onResetVerifyCodeChange(value: String) {
        _uiState.update { it.copy(resetVerifyCode = value) }
    }

    fun toggleAgreed() {
        _uiState.update { it.copy(agreed = !it.agreed) }
    }

    // ── Tab 切换 ──────────────────────────────────────────────────

    fun switchTab(tab: AuthTab) {
        if (_uiState.value.pageMode != AuthPageMode.AUTH) return
        _uiState.update { it.copy(currentTab = tab) }
        // Returning to register resumes any cooldown still running for the current email, while
        // the login tab shows no countdown at all.
        if (tab == AuthTab.REGISTER) {
            restoreCountdown("register")
        } else {
            stopCountdown()
            _uiState.update { it.copy(countdown = 0) }
        }
    }

    // ── 忘记密码 ──────────────────────────────────────────────────

    fun onForgotPassword() {
        val state = _uiState.value
        // The reset form reuses state.email, so a valid email must already be typed on the login
        // tab.
        if (state.currentTab != AuthTab.LOGIN) return
        val emailError = validateEmail(state.email)
        if (emailError != null) {
            showToast(emailError)
            return
        }
        stopCountdown()
        _uiState.update {
            it.copy(
                pageMode = AuthPageMode.RESET,
                resetPassword = "",
                resetConfirmPassword = "",
                resetVerifyCode = "",
                countdown = 0
            )
        }
        // Uses the "resetPassword" scene key, so its cooldown is tracked apart from the "register"
        // one for the same email.
        restoreCountdown("resetPassword")
    }

    // ── 返回登录 ──────────────────────────────────────────────────

    fun backToLogin() {
        // Clears only the reset fields. Email, login password and agreed are kept.
        stopCountdown()
        _uiState.update {
            it.copy(
                pageMode = AuthPageMode.AUTH,
                currentTab = AuthTab.LOGIN,
                resetPassword = "",
                resetConfirmPassword = "",
                resetVerifyCode = "",
                countdown = 0
            )
        }
    }

    // ── 发送邮箱验证码 ────────────────────────────────────────────

    fun sendEmailCode(scene: String) {
        val state = _uiState.value
        // A running cooldown or a request in flight makes repeat taps do nothing.
        if (state.countdown > 0 || state.isSendingCode) return

        val emailError = validateEmail(state.email)
        if (emailError != null) {
            showToast(emailError)
            return
        }
        // Agreement is required only for the register scene. Other scenes skip this check.
        if (scene == "register" && !state.agreed) {
            showToast("请先阅读并同意用户协议和隐私政策")
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSendingCode = true) }
            // Uses the state captured at the click, so the cooldown is recorded under that email
            // even if the user edits it while the request runs.
            when (val result = UserApi.sendEmailCode(state.email, scene)) {
                is CloudResult.Success -> {
                    showToast(CloudUserMessages.successHint(CloudUserMessages.SuccessAction.SEND_CODE))
                    markCodeSent(state.email, scene)
                }
                is CloudResult.Error -> {
                    // The server message may state a wait time, and then the local cooldown is set
                    // to match it. The toast stays generic either way.
                    syncCountdownFromServerMsg(result.message, state.email, scene)
                    showToast("验证码发送失败，请稍后重试")
                }
                is CloudResult.Failure -> {
                    showToast("网络异常，请稍后重试")
                }
            }
            // Runs after every branch, so the send button is enabled again on success, error or
            // failure.
            _uiState.update { it.copy(isSendingCode = false) }
        }
    }

    // ── 登录/注册提交 ─────────────────────────────────────────────

    fun submit() {
        val state = _uiState.value
        if (state.pageMode != AuthPageMode.AUTH || state.isLoading) return

        val emailError = validateEmail(state.email)
        if (emailError != null) {
            showToast(emailError)
            return
        }
        if (state.password.isEmpty()) {
            showToast("请输入密码")
            return
        }
        if (state.password.length < 6) {
            showToast("密码长度不能少于6位")
            return
        }
        // Login checks only the email and a password of at least 6 characters. Registration also
        // needs a 6-digit code and matching passwords, so "12345" or "12a456" is rejected.
        if (state.currentTab == AuthTab.REGISTER) {
            if (state.verifyCode.isEmpty()) {
                showToast("请输入邮箱验证码")
                return
            }
            if (!Regex("^\\d{6}$").matches(state.verifyCode)) {
                showToast("请输入6位数字验证码")
                return
            }
            if (state.password != state.confirmPassword) {
                showToast("两次密码不一致")
                return
            }
        }
        if (!state.agreed) {
            showToast("请先阅读并同意用户协议和隐私政策")
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            val result = if (state.currentTab == AuthTab.REGISTER) {
                UserApi.register(state.email, state.password, state.verifyCode, "1.0")
            } else {
                UserApi.login(state.email, state.password)
            }

            when (result) {
                is CloudResult.Success -> {
                    SubscriptionManager.refreshAsync()
                    val hint = if (state.currentTab == AuthTab.REGISTER) {
                        CloudUserMessages.successHint(CloudUserMessages.SuccessAction.REGISTER)
                    } else {
                        CloudUserMessages.successHint(CloudUserMessages.SuccessAction.LOGIN)
                    }
                    showToast(hint)
                    // Clearing fields also resets agreed and zeroes countdown. The ticker then
                    // ends at its next one-second check.
                    clearAuthFields()
                    _uiState.update { it.copy(authSuccess = true) }
                }
                is CloudResult.Error -> {
                    val action = if (state.currentTab == AuthTab.REGISTER)
                        CloudUserMessages.AuthAction.REGISTER
                    else
                        CloudUserMessages.AuthAction.LOGIN
                    showToast(CloudUserMessages.authErrorHint(action, result.message))
                }
                is CloudResult.Failure -> {
                    showToast("网络异常，请稍后重试")
                }
            }

            // Resets the loading flag after every result branch.
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    // ── 重置密码 ──────────────────────────────────────────────────

    fun resetPassword() {
        val state = _uiState.value
        // Checks run in order: email, new password present, length ≥ 6, match, code present, then
        // exactly six digits. Only the first failure is shown.
        if (state.isResetLoading) return

        val emailError = validateEmail(state.email)
        if (emailError != null) {
            showToast(emailError)
            return
        }
        if (state.resetPassword.isEmpty()) {
            showToast("请输入新密码")
            return
        }
        if (state.resetPassword.length < 6) {
            showToast("密码长度不能少于6位")
            return
        }
        if (state.resetPassword != state.resetConfirmPassword) {
            showToast("两次密码不一致")
            return
        }
        if (state.resetVerifyCode.isEmpty()) {
            showToast("请输入邮箱验证码")
            return
        }
        if (!Regex("^\\d{6}$").matches(state.resetVerifyCode)) {
            showToast("请输入6位数字验证码")
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isResetLoading = true) }
            when (val result = UserApi.resetPassword(state.email, state.resetPassword, state.resetVerifyCode)) {
                is CloudResult.Success -> {
                    showToast(CloudUserMessages.successHint(CloudUserMessages.SuccessAction.RESET_PASSWORD))
                    // isResetLoading stays true during this 1.5 s pause, so a second tap cannot
                    // resubmit before the return to login.
                    delay(1500)
                    backToLogin()
                }
                is CloudResult.Error -> {
                    showToast(CloudUserMessages.authErrorHint(CloudUserMessages.AuthAction.RESET_PASSWORD, result.message))
                }
                is CloudResult.Failure -> {
                    showToast("网络异常，请稍后重试")
                }
            }
            _uiState.update { it.copy(isResetLoading = false) }
        }
    }

    // ── Toast ─────────────────────────────────────────────────────

    /** UI 层消费完 Toast 后调用，清除状态避免重复弹窗 */
    fun consumeToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    /** UI 层消费完登录成功事件后调用 */
    fun consumeAuthSuccess() {
        _uiState.update { it.copy(authSuccess = false) }
    }

    /** 重置状态到初始 AUTH 模式 */
    fun resetForm() {
        stopCountdown()
        // Replaces the whole state but leaves codeSendAtMap alone, so earlier cooldowns can still
        // be resumed.
        _uiState.value = AuthUiState()
    }

    // ── 内部 ──────────────────────────────────────────────────────

    private fun clearAuthFields() {
        _uiState.update {
            it.copy(
                email = "", password = "", confirmPassword = "",
                verifyCode = "", resetPassword = "", resetConfirmPassword = "",
                resetVerifyCode = "", agreed = false, countdown = 0
            )
        }
    }

    private fun showToast(message: String) {
        // Overwrites any toast the UI has not yet cleared, so only the latest message is shown.
        _uiState.update { it.copy(toastMessage = message) }
    }

    private fun validateEmail(email: String): String? {
        if (email.isBlank()) return "请输入邮箱地址"
        // The match runs on the trimmed value, as UserApi trims the email that requests send.
        if (!Regex("^[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}$").matches(email.trim())) {
            return "邮箱格式不正确"
        }
        return null
    }

    private fun codeSendKey(email: String, scene: String): String {
        val norm = email.trim().lowercase()
        return if (norm.isEmpty()) "" else "$norm:$scene"
    }

    private fun markCodeSent(email: String, scene: String) {
        val key = codeSendKey(email, scene)
        // With no key, nothing is recorded and no countdown starts.
        if (key.isEmpty()) return
        codeSendAtMap[key] = System.currentTimeMillis()
        startCountdown(codeSendIntervalSec)
    }

    private fun restoreCountdown(scene: String) {
        val key = codeSendKey(_uiState.value.email, scene)
        val sentAt = if (key.isNotEmpty()) codeSendAtMap[key] else null
        if (sentAt != null) {
            // Integer seconds since the send: sent 25 s ago gives diff 25 and remain 35. After
            // 59.9 s, diff truncates to 59, leaving 1.
            val diff = ((System.currentTimeMillis() - sentAt) / 1000).toInt()
            val remain = codeSendIntervalSec - diff
            if (remain > 0) {
                startCountdown(remain)
                return
            }
        }
        // No record, or an expired one, stops any ticker and shows no countdown.
        stopCountdown()
        _uiState.update { it.copy(countdown = 0) }
    }

    private fun syncCountdownFromServerMsg(msg: String, email: String, scene: String) {
        // A message without the wait-time pattern, or with digits that do not fit an Int, leaves
        // the cooldown unchanged.
        val match = Regex("请(\\d+)秒后再获取").find(msg) ?: return
        val waitSec = match.groupValues[1].toIntOrNull() ?: return
        val key = codeSendKey(email, scene)
        if (key.isEmpty()) return
        // Back-dates the send time so that restoreCountdown later computes the same remainder. For
        // waitSec 40, sentAt is now − 20000 ms, which gives diff 20 and remain 40. For waitSec 90,
        // sentAt lies 30 s in the future, giving diff −30 and remain 90.
        codeSendAtMap[key] = System.currentTimeMillis() - ((codeSendIntervalSec - waitSec) * 1000L)
        startCountdown(waitSec)
    }

    private fun startCountdown(seconds: Int) {
        stopCountdown()
        _uiState.update { it.copy(countdown = seconds) }
        // The loop rereads state each second, so any write of countdown = 0 from elsewhere ends it
        // after the next delay. coerceAtLeast keeps the value from going below zero.
        countdownJob = viewModelScope.launch {
            while (_uiState.value.countdown > 0) {
                delay(1000)
                _uiState.update { s -> s.copy(countdown = (s.countdown - 1).coerceAtLeast(0)) }
            }
        }
    }

    private fun stopCountdown() {
        countdownJob?.cancel()
        countdownJob = null
    }

    override fun onCleared() {
        // Cancels the ticker before the ViewModel is torn down.
        stopCountdown()
        super.onCleared()
    }
}
