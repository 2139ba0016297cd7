/*
 * Checks the account rules by calling the view models, TokenStore and the network APIs directly
 * under Robolectric, with no UI involved. Each test starts from whatever TestApp.reset sets up.
 * The tests read toastMessage right after each synchronous call, so validation failures have to
 * post their toast without suspending. The network tests tell the server's Error replies apart
 * from Failure by pointing CloudApiClient.baseUrl at different targets.
 */
package com.zallalio.chmreader

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.data.network.CloudApiClient
import com.zallalio.chmreader.data.network.CloudResult
import com.zallalio.chmreader.data.network.TokenStore
import com.zallalio.chmreader.data.network.api.SubscribeApi
import com.zallalio.chmreader.data.network.model.SubscriptionInfo
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.viewmodel.AuthPageMode
import com.zallalio.chmreader.viewmodel.AuthTab
import com.zallalio.chmreader.viewmodel.AuthViewModel
import com.zallalio.chmreader.viewmodel.DeleteAccountViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountRulesTest {

    @Before fun reset() = TestApp.reset()

    /**
     * Earlier toasts are cleared first, so the result is only what this action posted, or null if
     * it posted nothing.
     */
    private fun AuthViewModel.toastOf(action: AuthViewModel.() -> Unit): String? {
        consumeToast()
        action()
        return uiState.value.toastMessage
    }

    @Test
    fun registrationChecksTheCodeAndTheRepeatedPassword() {
        val vm = AuthViewModel()
        vm.switchTab(AuthTab.REGISTER)
        vm.onEmailChange("a@example.com")
        vm.onPasswordChange("secret1")
        vm.toggleAgreed()
        // Register checks run in a fixed order: missing code, then code format, then matching
        // passwords. Each submit stops at the first failure; "12a456" has six characters but is
        // rejected for the letter.
        assertEquals("请输入邮箱验证码", vm.toastOf { submit() })
        vm.onVerifyCodeChange("12a456")
        assertEquals("请输入6位数字验证码", vm.toastOf { submit() })
        vm.onVerifyCodeChange("123456")
        vm.onConfirmPasswordChange("secret2")
        assertEquals("两次密码不一致", vm.toastOf { submit() })

        // A new address clears what belonged to the old one; the same address keeps it.
        vm.onEmailChange("a@example.com")
        assertEquals("secret1", vm.uiState.value.password)
        vm.onEmailChange("b@example.com")
        // Comparing a Pair checks that the password and the code were both cleared by the new
        // address.
        assertEquals("" to "", vm.uiState.value.password to vm.uiState.value.verifyCode)
    }

    @Test
    fun theResetPageChecksItsFieldsAndOpensOnlyFromTheLoginTab() {
        val vm = AuthViewModel()
        vm.onEmailChange("a@example.com")
        vm.switchTab(AuthTab.REGISTER)
        vm.onForgotPassword()
        // From the register tab onForgotPassword leaves the page mode at AUTH; it switches to
        // RESET only from the login tab.
        assertEquals(AuthPageMode.AUTH, vm.uiState.value.pageMode)
        vm.switchTab(AuthTab.LOGIN)
        vm.onForgotPassword()
        assertEquals(AuthPageMode.RESET, vm.uiState.value.pageMode)
        // The reset checks run in this order: new password present, then the two passwords match,
        // then a code is present.
        assertEquals("请输入新密码", vm.toastOf { resetPassword() })
        vm.onResetPasswordChange("renewed1")
        assertEquals("两次密码不一致", vm.toastOf { resetPassword() })
        vm.onResetConfirmPasswordChange("renewed1")
        assertEquals("请输入邮箱验证码", vm.toastOf { resetPassword() })
        vm.backToLogin()
        assertEquals(AuthTab.LOGIN to AuthPageMode.AUTH, vm.uiState.value.currentTab to vm.uiState.value.pageMode)
    }

    @Test
    fun deletionKeepsOnlySixDigitsAndNeedsASession() {
        val vm = DeleteAccountViewModel()
        // Every non-digit is dropped and the rest is cut to six digits: "12 34-5678" becomes
        // "123456".
        vm.onVerifyCodeChange("12 34-5678")
        assertEquals("123456", vm.uiState.value.verifyCode)
        vm.sendEmailCode()
        assertEquals("请先登录", vm.uiState.value.toastMessage)
        // Clearing the toast between the two calls makes the second assertion depend on
        // confirmDelete alone.
        vm.consumeToast()
        vm.confirmDelete()
        assertEquals("请先登录", vm.uiState.value.toastMessage)
    }

    @Test
    fun aSessionIsClearedOnlyForItsOwnEmail() {
        TokenStore.save("token", "reader@example.com")
        TokenStore.clearIfEmailMatches("other@example.com")
        assertTrue(TokenStore.isLoggedIn)
        // The match ignores case and surrounding whitespace, so this padded, upper-case address
        // still clears the session.
        TokenStore.clearIfEmailMatches("  READER@example.com ")
        assertFalse(TokenStore.isLoggedIn)
    }

    @Test
    fun theClientTellsServerErrorsFromFailures() {
        val refused = runBlocking { SubscribeApi.getSubscription() }
        // Without a session the server answers getSubscription with code 401, which arrives as
        // Error rather than Failure.
        assertEquals(401, (refused as CloudResult.Error).code)
        assertEquals(CloudResult.Failure, runBlocking { CloudApiClient.call("/not-a-center", emptyMap()) })
        CloudApiClient.baseUrl = "http://127.0.0.1:9"
        assertEquals(CloudResult.Failure, runBlocking { SubscribeApi.getPlans() })
    }

    @Test
    fun membershipSurvivesAFailedRefreshAndEndsWhenSignedOut() {
        TestApp.signIn("keeper@example.com")
        SubscriptionManager.updateFrom(SubscriptionInfo(true, "yearly", 10, "剩余10天"))
        // With the server unreachable, refresh leaves the cached membership in place. Once
        // TokenStore is cleared, refresh and initialize both report not Pro, even though a Pro
        // state was just written.
        CloudApiClient.baseUrl = "http://127.0.0.1:9"
        runBlocking { SubscriptionManager.refresh() }
        assertTrue(SubscriptionManager.isPro.value)
        assertEquals("剩余10天", SubscriptionManager.remainingDaysText.value)

        TokenStore.clear()
        SubscriptionManager.updateFrom(SubscriptionInfo(true, "yearly", 10, "剩余10天"))
        runBlocking { SubscriptionManager.refresh() }
        assertFalse(SubscriptionManager.isPro.value)
        SubscriptionManager.initialize()
        assertFalse(SubscriptionManager.isPro.value)
    }
}
