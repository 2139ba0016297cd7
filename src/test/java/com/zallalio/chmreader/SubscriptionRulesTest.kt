/*
 * Tests SubscriptionViewModel without a screen. A private CloudStub serves a plan list the test
 * writes, and PayTask answers with whatever the test set. withPlans writes the JSON to a cache
 * file, starts a server on a free port and points CloudApiClient at it. It stops that server even
 * when an assertion fails. loaded() builds a view model and runs the main looper until the first
 * load is over.
 */
package com.zallalio.chmreader

import android.app.Activity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alipay.sdk.app.PayTask
import com.zallalio.chmreader.data.network.CloudApiClient
import com.zallalio.chmreader.viewmodel.SubscriptionViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stub.cloud.CloudStub

@RunWith(AndroidJUnit4::class)
class SubscriptionRulesTest {

    @Before fun reset() = TestApp.reset()

    private val activity get() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun withPlans(json: String, block: (CloudStub) -> Unit) {
        val file = File(TestApp.app.cacheDir, "plans.json").apply { writeText(json) }
        // Port 0 lets the OS pick a free port, so this server and its plan file stay apart from
        // TestApp.cloud.
        val stub = CloudStub(plansFile = file).start()
        CloudApiClient.baseUrl = stub.url
        try { block(stub) } finally { stub.stop() }
    }

    /**
     * The test relies on the view model starting its load when built. TestApp.await gives up after
     * 10 seconds.
     */
    private fun loaded() = SubscriptionViewModel().also { vm -> TestApp.await { !vm.uiState.value.isLoading } }

    @Test
    fun theBadgedPlanIsChosenWhenTheDefaultIsMissingAndPricesAreFormatted() {
        // Neither plan is marked default, so b, the one with a tag, is expected to be chosen. The
        // price 9.9 must read ¥9.90, b's price_text stands in place of its zero price, and a's
        // duration_text becomes its description.
        withPlans("""[{"plan_id":"a","name":"A","price":9.9,"duration_text":"7天","sort":1},
            {"plan_id":"b","name":"B","price":0,"price_text":"免费","tag":"推荐","sort":2}]""") {
            val state = loaded().uiState.value
            assertEquals("b", state.selectedPlanId)
            assertEquals(listOf("¥9.90", "免费"), state.plans.map { it.priceText })
            assertEquals("7天", state.plans[0].description)
        }
    }

    @Test
    fun noPlansKeepThePlaceholdersWhichCannotBeBought() {
        withPlans("[]") { stub ->
            TestApp.signIn("placeholder@example.com", stub = stub)
            PayTask.lastOrderInfo = null
            val vm = loaded()
            assertEquals("暂无可用方案", vm.uiState.value.loadErrorMessage)
            assertTrue(vm.uiState.value.plans.all { it.isPriceLoading })
            vm.purchase(activity)
            assertEquals("订阅方案加载失败，请稍后重试", vm.uiState.value.errorMessage)
            assertFalse(vm.uiState.value.isPurchasing)
            assertNull(PayTask.lastOrderInfo)
        }
    }

    /**
     * Each call needs its own email: accounts persist on the shared TestApp.cloud server, and it
     * answers 1001 to a second registration of the same address. The wait for a real price matters
     * because a purchase on a placeholder plan is refused, as the test above shows.
     */
    private fun purchaseAnswer(status: String, email: String): String? {
        TestApp.signIn(email)
        PayTask.nextResult = mapOf("resultStatus" to status)
        val vm = loaded()
        TestApp.await { !vm.uiState.value.plans.first().isPriceLoading }
        vm.purchase(activity)
        TestApp.await { vm.uiState.value.showErrorAlert }
        assertFalse(vm.uiState.value.isPurchasing)
        return vm.uiState.value.errorMessage
    }

    @Test
    fun eachPaymentOutcomeIsReported() {
        assertEquals("支付处理中，请稍后在订阅页恢复购买", purchaseAnswer("8000", "processing@example.com"))
        assertEquals("已取消支付", purchaseAnswer("6001", "cancel@example.com"))
        // The cashier says paid but the server has no payment for the order.
        assertEquals("订阅激活失败，请尝试恢复购买", purchaseAnswer("9000", "unconfirmed@example.com"))
    }
}
