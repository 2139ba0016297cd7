/*
 * Drives the subscription page of the launched app, with TestApp.cloud as backend and PayTask
 * answering as the test set it. openSubscription launches the app, can sign in, and opens the page
 * from the main screen's upgrade icon. tickConsent ticks the agreement box, without which a
 * purchase only shows a prompt. The tests follow a purchase through plan display, consent, login,
 * cashier answer and server confirmation. They also check that SubscriptionManager.isPro follows
 * login, payment and logout.
 */
package com.zallalio.chmreader

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alipay.sdk.app.PayTask
import com.zallalio.chmreader.TestApp.button
import com.zallalio.chmreader.TestApp.waitForText
import com.zallalio.chmreader.data.network.CloudApiClient
import com.zallalio.chmreader.data.network.api.UserApi
import com.zallalio.chmreader.data.service.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SubscriptionTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openSubscription(email: String? = null) {
        TestApp.start()
        email?.let { TestApp.signIn(it) }
        compose.waitForText("我的文档")
        compose.onNodeWithContentDescription("升级专业版").performClick()
        compose.waitForText("升级到专业版")
    }

    /** The consent box has no label until ticked: it is the clickable square left of its text. */
    private fun tickConsent() {
        // The box is the first clickable node that ends at or left of the label and whose vertical
        // centre lies within the label's height. For example, a label spanning y 100..140 accepts
        // a box centred at y 120. The box is then matched by its semantics id, as it has no text
        // to match on.
        val label = compose.onNodeWithText("开通前请阅读并同意").fetchSemanticsNode().boundsInRoot
        val box = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.right <= label.left && it.boundsInRoot.center.y in label.top..label.bottom }
        compose.onNode(androidx.compose.ui.test.SemanticsMatcher("consent box") { it.id == box.id }).performClick()
        compose.onNodeWithContentDescription("已同意会员服务协议").assertExists()
    }

    @Test
    fun plansAreSortedAndPricedAndASignedOutPurchaseAsksForLogin() {
        openSubscription()
        compose.waitForText("¥12.00")
        val titles = listOf("会员月卡", "会员年卡", "终身会员")
        // Sorting the titles by on-screen y must leave the list unchanged, which proves they
        // appear top to bottom in this order.
        assertEquals(titles, titles.sortedBy { compose.onNode(hasText(it)).fetchSemanticsNode().positionInRoot.y })
        compose.onNodeWithText("¥68.00").assertExists()
        compose.onAllNodesWithText("¥128.00").assertCountEquals(2)
        compose.onNodeWithText("推荐").assertExists()

        compose.onNodeWithText("立即订阅").performClick()
        compose.onNodeWithText("请先阅读并同意会员协议").assertExists()
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("《会员服务协议》").performClick()
        compose.waitForText("CHM文件阅读器 会员服务协议")
        compose.onNodeWithContentDescription("返回").performClick()

        tickConsent()
        compose.onNodeWithText("立即订阅").performClick()
        compose.waitForText("账号登录")
    }

    @Test
    fun aPurchaseReachesPayTaskAndReportsUnpaidAndRestoreFindsNothing() {
        // Read before start, because before() overwrites CloudApiClient.baseUrl.
        val server = TestApp.cloud.url
        // Nothing is expected to answer on this loopback port, so the first plan load fails and
        // the page shows its retry text.
        TestApp.start(before = { CloudApiClient.baseUrl = "http://127.0.0.1:9" })
        compose.waitForText("我的文档")
        compose.onNodeWithContentDescription("升级专业版").performClick()
        compose.waitForText("网络异常，请稍后重试，点击重试")
        // The URL is restored and the account signed in before the retry tap, so the reload
        // reaches the working server.
        CloudApiClient.baseUrl = server
        TestApp.signIn("buyer@example.com")
        compose.onNodeWithText("网络异常，请稍后重试，点击重试").performClick()
        compose.waitForText("¥12.00")

        tickConsent()
        compose.onNodeWithText("立即订阅").performClick()
        compose.waitForText("支付失败，请重试")
        // With no nextResult set, PayTask answers 4000. The order string, built by the server from
        // the plan name, shows the yearly card was the selected plan.
        assertTrue(PayTask.lastOrderInfo!!.contains("subject=会员年卡"))
        compose.onNodeWithText("确定").performClick()

        compose.onNodeWithText("恢复购买").performClick()
        compose.waitForText("未找到可恢复的订阅")
        assertFalse(SubscriptionManager.isPro.value)
    }

    @Test
    fun membershipFollowsLoginAPaidPurchaseAndLogout() {
        // The account is registered, made a member and logged out through the API. The app
        // therefore starts signed out and shows the free tier until the UI login.
        TestApp.signIn("vip@example.com")
        TestApp.cloud.grantMembership("vip@example.com")
        UserApi.logout()
        TestApp.start()
        compose.waitForText("我的文档")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("免费版").assertExists()

        compose.onNodeWithText("登录/注册").performClick()
        compose.onNodeWithText("邮箱").performTextInput("vip@example.com")
        compose.onNodeWithText("密码").performTextInput("secret1")
        // onNode requires exactly one toggleable node on the login screen.
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        compose.button("登录").performClick()
        compose.waitForText("感谢您的支持！")
        assertTrue(SubscriptionManager.isPro.value)

        compose.onNodeWithText("vip@example.com").performClick()
        compose.onNodeWithText("退出登录").performClick()
        compose.waitForText("免费版")
        assertFalse(SubscriptionManager.isPro.value)

        TestApp.signIn("payer@example.com")
        TestApp.cloud.markPaid("payer@example.com")
        // markPaid makes this account's orders count as paid, so the server confirms the order
        // after the cashier answers 9000.
        PayTask.nextResult = mapOf("resultStatus" to "9000", "result" to """{"alipay_trade_app_pay_response":{"trade_no":"T100"}}""")
        compose.onNodeWithText("立即升级").performScrollTo().performClick()
        compose.waitForText("¥12.00")
        tickConsent()
        compose.onNodeWithText("立即订阅").performClick()
        compose.waitForText("感谢您的支持！")
        assertTrue(SubscriptionManager.isPro.value)
    }
}
