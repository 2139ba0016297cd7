/*
 * Drives an account-deletion screen by holding a single DeleteAccountUiState in a StateFlow that
 * the UI observes and changes only through the public methods. The flow is to send an email code,
 * which starts a 60-second resend countdown, then type a six-digit code and confirm, which calls
 * UserApi and clears SubscriptionManager on success. Toast text and the deleteSuccess flag are
 * one-shot signals that the UI must reset with consumeToast and consumeDeleteSuccess. One
 * countdown coroutine at a time updates the countdown field.
 */
package com.zallalio.chmreader.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zallalio.chmreader.data.network.CloudResult
import com.zallalio.chmreader.data.network.CloudUserMessages
import com.zallalio.chmreader.data.network.TokenStore
import com.zallalio.chmreader.data.network.api.UserApi
import com.zallalio.chmreader.data.service.SubscriptionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeleteAccountViewModel : ViewModel() {

    /**
     * Holds the one running countdown ticker, which startCountdown replaces and stopCountdown
     * cancels.
     */
    private var countdownJob: Job? = null
    /**
     * Wall-clock milliseconds when the last code counts as sent, used to work out the remaining
     * wait.
     */
    private var lastCodeSentAt: Long? = null
    private val _uiState = MutableStateFlow(DeleteAccountUiState())
    val uiState: StateFlow<DeleteAccountUiState> = _uiState.asStateFlow()
    private val codeSendIntervalSec = 60

    init {
        restoreCountdown()
    }

    fun onVerifyCodeChange(value: String) {
        _uiState.update {
            // Keeps only digits and at most six of them, so "12a3456789" becomes "123456".
            it.copy(verifyCode = value.filter { c -> c.isDigit() }.take(6))
        }
    }

    fun sendEmailCode() {
        val state = _uiState.value
        // Blocks resending while the countdown is above zero or a send request is still in flight.
        if (state.countdown > 0 || state.isSendingCode) return
        if (!TokenStore.isLoggedIn) {
            showToast("请先登录")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isSendingCode = true) }
            when (val result = UserApi.sendDeleteAccountEmailCode()) {
                is CloudResult.Success -> {
                    showToast(CloudUserMessages.successHint(CloudUserMessages.SuccessAction.SEND_CODE))
                    markCodeSent()
                }
                is CloudResult.Error -> {
                    // A rate-limit error may name a wait time, so the countdown follows the server
                    // rather than staying idle.
                    syncCountdownFromServerMsg(result.message)
                    showToast("验证码发送失败，请稍后重试")
                }
                is CloudResult.Failure -> showToast("网络异常，请稍后重试")
            }
            // Runs after every result branch, so the send button is unlocked even on failure.
            _uiState.update { it.copy(isSendingCode = false) }
        }
    }

    fun confirmDelete() {
        val state = _uiState.value
        if (state.isDeleting) return
        if (!TokenStore.isLoggedIn) {
            showToast("请先登录")
            return
        }
        val code = state.verifyCode
        if (code.isEmpty()) {
            showToast("请输入邮箱验证码")
            return
        }
        // The field filter allows fewer than six digits, so length is checked here before any
        // request is made.
        if (!code.matches(Regex("^\\d{6}$"))) {
            showToast("请输入6位数字验证码")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isDeleting = true) }
            when (val result = UserApi.deleteAccount(code)) {
                is CloudResult.Success -> {
                    SubscriptionManager.clear()
                    showToast(CloudUserMessages.successHint(CloudUserMessages.SuccessAction.DELETE_ACCOUNT))
                    // isDeleting stays true for 1200 ms after the success toast is posted, and
                    // only then is deleteSuccess raised.
                    delay(1200)
                    _uiState.update { it.copy(isDeleting = false, deleteSuccess = true) }
                }
                is CloudResult.Error -> {
                    showToast(CloudUserMessages.deleteAccountErrorHint(result.message))
                    _uiState.update { it.copy(isDeleting = false) }
                }
                is CloudResult.Failure -> {
                    showToast("网络异常，请稍后重试")
                    _uiState.update { it.copy(isDeleting = false) }
                }
            }
        }
    }

    /**
     * The UI calls this after showing a toast, so the same message is not shown again.
     */
    fun consumeToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun consumeDeleteSuccess() {
        _uiState.update { it.copy(deleteSuccess = false) }
    }

    private fun showToast(message: String) {
        _uiState.update { it.copy(toastMessage = message) }
    }

    private fun markCodeSent() {
        lastCodeSentAt = System.currentTimeMillis()
        startCountdown(codeSendIntervalSec)
    }

    private fun restoreCountdown() {
        val sentAt = lastCodeSentAt ?: return
        // Whole seconds since the send, rounded down; for example, 25.5 s ago gives 25, so 35 s
        // remain.
        val elapsed = ((System.currentTimeMillis() - sentAt) / 1000).toInt()
        val remaining = codeSendIntervalSec - elapsed
        if (remaining > 0) startCountdown(remaining)
    }

    // Adopts the remaining wait time reported in the server's error message.
    private fun syncCountdownFromServerMsg(msg: String) {
        // Pulls the seconds count out of the server message and does nothing if no such count is
        // found.
        val match = Regex("请(\\d+)秒后再获取").find(msg) ?: return
        val remaining = match.groupValues[1].toIntOrNull() ?: return
        // Back-dates the send time to match the server's wait; for example, 40 s remaining sets it
        // to now minus 20000 ms.
        lastCodeSentAt = System.currentTimeMillis() - (codeSendIntervalSec - remaining) * 1000L
        startCountdown(remaining)
    }

    private fun startCountdown(seconds: Int) {
        // Cancels any earlier ticker so that two loops never lower the count at the same time.
        stopCountdown()
        _uiState.update { it.copy(countdown = seconds) }
        countdownJob = viewModelScope.launch {
            var value = seconds
            // Starting at 3, the count goes to 2, 1 and 0 at one-second steps, and 0 allows
            // sendEmailCode to run again.
            while (value > 0) {
                delay(1000)
                value--
                _uiState.update { it.copy(countdown = value) }
            }
        }
    }

    private fun stopCountdown() {
        countdownJob?.cancel()
        countdownJob = null
    }

    override fun onCleared() {
        // Stops the ticker when the ViewModel is cleared.
        stopCountdown()
        super.onCleared()
    }
}
