/*
 * Drives the app's screens through the Compose test rule under Robolectric: start the app, sign
 * in, then go from the settings tab to the account screen by tapping the shown email. One test
 * checks that logging out clears both TokenStore and AuthSession. The other walks the whole
 * deletion flow with an emailed code. Waiting for texts and toasts stands between the steps,
 * because the screens change asynchronously.
 */
package com.zallalio.chmreader

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.TestApp.waitForText
import com.zallalio.chmreader.TestApp.waitForToast
import com.zallalio.chmreader.data.network.AuthSession
import com.zallalio.chmreader.data.network.TokenStore
import com.zallalio.chmreader.data.network.api.UserApi
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * TestApp.signIn is called after start, and the settings card is expected to show the email as
     * tappable text.
     */
    private fun openAccount(email: String) {
        TestApp.start()
        TestApp.signIn(email)
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText(email).performClick()
        compose.waitForText("我的账号")
    }

    @Test
    fun theAccountIsShownAndLogsOut() {
        openAccount("member@example.com")
        compose.onNodeWithText("member@example.com").assertExists()
        compose.onNodeWithText("退出登录").performClick()
        // The settings card shows "登录/注册" again only after AuthSession has been refreshed, which
        // is why both stores are asserted.
        compose.waitForText("登录/注册")
        assertFalse(TokenStore.isLoggedIn)
        assertFalse(AuthSession.isLoggedIn.value)
    }

    @Test
    fun deletingTheAccountWithAnEmailCodeClearsTheSession() {
        openAccount("leaving@example.com")
        compose.onNodeWithText("注销账号").performClick()
        compose.waitForText("注销流程")
        compose.onNodeWithText("确认注销账号").performScrollTo().performClick()
        // Confirming with an empty code only raises a toast and stays on the deletion page.
        compose.waitForToast("请输入邮箱验证码")

        compose.onNodeWithText("获取验证码").performScrollTo().performClick()
        compose.waitForToast("验证码已发送，请查收邮件")
        // After a send, the button label shows a 60-second countdown.
        compose.onNodeWithText("60s").assertExists()
        // hasSetTextAction matches the code field, assumed to be the only editable node on the
        // page. The code is the last one the server issued for this email with purpose
        // "deleteAccount".
        compose.onNode(hasSetTextAction()).performTextInput(TestApp.cloud.lastCode("leaving@example.com", "deleteAccount")!!)
        compose.onNodeWithText("确认注销账号").performScrollTo().performClick()
        compose.waitForToast("账号已注销")
        // The main looper's clock is moved forward 1.3 seconds, so work posted with a delay after
        // the success toast runs before waiting for the settings screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_300))
        compose.waitForText("登录/注册")
        assertFalse(TokenStore.isLoggedIn)
        // The account is gone at the server too.
        assertTrue(runBlocking { UserApi.login("leaving@example.com", "secret1") } is com.zallalio.chmreader.data.network.CloudResult.Error)
    }
}
