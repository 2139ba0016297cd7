/*
 * Drives the account screens through Compose under Robolectric. Each test starts the app with
 * TestApp, goes from the "设置" tab to the login and register screen, and fills fields found by
 * their label text. Registration and password reset take the emailed code from TestApp.cloud,
 * looked up by address and purpose, so no code is guessed. The checks cover toasts and visible
 * text, and also the session state in TokenStore and AuthSession, which the screens must leave
 * consistent with what they show.
 */
package com.zallalio.chmreader

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.TestApp.button
import com.zallalio.chmreader.TestApp.waitForText
import com.zallalio.chmreader.TestApp.waitForToast
import com.zallalio.chmreader.data.network.AuthSession
import com.zallalio.chmreader.data.network.TokenStore
import com.zallalio.chmreader.data.network.api.UserApi
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Starts the app and opens the auth screen. It waits for "设置" and then "账号登录" so each screen
     * is composed before the next click, because clicking a node that does not exist yet fails.
     */
    private fun openAuth() = TestApp.start().also {
        compose.waitForText("设置")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("登录/注册").performClick()
        compose.waitForText("账号登录")
    }

    /**
     * Scrolls first so fields below the visible area can be reached. performTextInput appends to
     * what the field already holds, and the login test relies on this to build values in steps.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    @Test
    fun registerWithAnEmailCodeAndTheSettingsCardShowsTheAccount() {
        openAuth()
        compose.onNodeWithText("注册").performClick()
        type("邮箱", "reader@example.com")
        type("密码", "secret1")
        type("确认密码", "secret1")
        compose.onNodeWithText("获取验证码").performClick()
        // The first request is refused until the consent box, the only toggleable node on the
        // form, is ticked.
        compose.waitForToast("请先阅读并同意用户协议和隐私政策")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitForToast("验证码已发送，请查收邮件")
        // A sent code starts a cooldown on the button, counting down from 60 seconds.
        compose.onNodeWithText("60s").assertExists()

        // The !! fails the test if no register code was recorded for this address.
        type("邮箱验证码", TestApp.cloud.lastCode("reader@example.com", "register")!!)
        // Goes through TestApp.button because, in register mode, the "注册" text labels both the
        // mode switch clicked above and the submit button.
        compose.button("注册").performScrollTo().performClick()
        compose.waitForToast("注册成功")
        compose.waitForText("已登录")
        compose.onNodeWithText("reader@example.com").assertExists()
        // Registration must also set the stored token and the session email, not only the settings
        // card.
        assertTrue(TokenStore.isLoggedIn)
        assertEquals("reader@example.com", AuthSession.email.value)
    }

    /**
     * Sends a register code straight through UserApi before the UI does, so the UI's request lands
     * inside the server's cooldown. The expected result is a failure toast plus a countdown taken
     * from the server's remaining wait.
     */
    @Test
    fun aResendWithinTheCooldownAdoptsTheServersWait() {
        TestApp.start()
        runBlocking { UserApi.sendEmailCode("wait@example.com", "register") }
        compose.waitForText("设置")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("登录/注册").performClick()
        compose.onNodeWithText("注册").performClick()
        type("邮箱", "wait@example.com")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitForToast("验证码发送失败，请稍后重试")
        // Scans every node whose text contains "s" and takes the first whose whole text is digits
        // followed by s. For example, "57s" gives 57, and longer labels such as button text are
        // skipped.
        val countdown = Regex("^(\\d+)s$")
        val seconds = compose.onAllNodes(hasText("s", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .firstNotNullOf { countdown.find(it.text)?.groupValues?.get(1)?.toInt() }
        // The range allows up to five seconds to pass between the direct send and this read.
        assertTrue("countdown $seconds", seconds in 55..60)
    }

    /**
     * Signs an account up, logs out, then walks the login checks in the order the form reports
     * them: empty email, bad format, empty password, short password, missing consent, and finally
     * wrong credentials.
     */
    @Test
    fun loginMessagesAndTheForgottenPasswordReset() {
        TestApp.signIn("old@example.com", "secret1")
        UserApi.logout()
        openAuth()
        compose.button("登录").performClick()
        compose.waitForToast("请输入邮箱地址")
        type("邮箱", "old@")
        compose.button("登录").performClick()
        compose.waitForToast("邮箱格式不正确")
        type("邮箱", "example.com")
        compose.button("登录").performClick()
        compose.waitForToast("请输入密码")
        type("密码", "wrong")
        compose.button("登录").performClick()
        // "wrong" has 5 characters, one below the minimum of 6.
        compose.waitForToast("密码长度不能少于6位")
        // The field now holds "wrong99", which has 7 characters, so the length check passes and
        // consent becomes the next refusal.
        type("密码", "99")
        compose.button("登录").performClick()
        compose.waitForToast("请先阅读并同意用户协议和隐私政策")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.button("登录").performClick()
        compose.waitForToast("邮箱或密码错误")

        // The reset form keeps the email typed for login, so only the new password and the code
        // are entered.
        compose.onNodeWithText("忘记密码？").performScrollTo().performClick()
        compose.waitForText("返回登录")
        type("新密码", "renewed1")
        type("确认新密码", "renewed1")
        compose.onNodeWithText("获取验证码").performScrollTo().performClick()
        compose.waitForToast("验证码已发送，请查收邮件")
        type("邮箱验证码", TestApp.cloud.lastCode("old@example.com", "resetPassword")!!)
        compose.button("重置密码").performScrollTo().performClick()
        compose.waitForToast("密码重置成功，请重新登录")
        // The main looper is paused under Robolectric, so the delayed return to the login form
        // runs only once the clock is advanced by 1.6 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_600))
        compose.waitForText("忘记密码？")

        // Replaces rather than appends, because the field still holds "wrong99" from the checks
        // above.
        compose.onNodeWithText("密码").performTextReplacement("renewed1")
        compose.button("登录").performClick()
        compose.waitForToast("登录成功")
        compose.waitForText("已登录")
    }
}
