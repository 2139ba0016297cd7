/*
 * Unit checks for model parsing and small rules: JSON defaults in ProductPlan, SubscriptionInfo
 * and CreateOrderResult, trade-number extraction and result mapping in AlipayHelper, cover style
 * fallback, and ChmFile's last-read text and file type. The payment test sets PayTask.nextResult
 * before each call and clears it at the end, so later tests see none.
 */
package com.zallalio.chmreader

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alipay.sdk.app.PayTask
import com.zallalio.chmreader.data.network.model.CreateOrderResult
import com.zallalio.chmreader.data.network.model.ProductPlan
import com.zallalio.chmreader.data.network.model.SubscriptionInfo
import com.zallalio.chmreader.data.network.pay.AlipayHelper
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.model.DocumentCoverStyle
import com.zallalio.chmreader.model.DocumentFileType
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class ModelRulesTest {

    @Test
    fun serverJsonIsReadWithItsDefaults() {
        // A missing number becomes 0, a JSON null becomes null, and an empty string becomes null.
        val plan = ProductPlan.from(JSONObject("""{"plan_id":"m","original_price":null,"tag":""}"""))
        assertEquals(0, plan.durationDays)
        assertNull(plan.originalPrice)
        assertNull(plan.tag)
        // An integer price is read as a Double.
        assertEquals(12.0, ProductPlan.from(JSONObject("""{"original_price":12}""")).originalPrice!!, 0.0)

        val info = SubscriptionInfo.from(JSONObject("""{"remaining_days":null,"plan_id":""}"""))
        // A missing VIP flag reads false, and an explicit null remaining_days reads 0, while an
        // absent remaining_days stays null.
        assertEquals(false to 0, info.isVip to info.remainingDays)
        assertNull(info.planId)
        assertNull(SubscriptionInfo.from(JSONObject("{}")).remainingDays)

        val order = CreateOrderResult.from(JSONObject("""{"order_id":"1","order_info":"snake","orderInfo":"camel"}"""))
        // An absent order_no defaults to empty. When both order info keys are present, the
        // camelCase one wins.
        assertEquals(Triple("1", "", "camel"), Triple(order.orderId, order.orderNo, order.orderInfo))
    }

    @Test
    fun theTradeNumberComesFromTheResponseOrTheTopLevel() {
        // The nested response's trade_no is preferred, and the top-level one is the fallback.
        assertEquals("in", AlipayHelper.parseTradeNo("""{"alipay_trade_app_pay_response":{"trade_no":"in"},"trade_no":"top"}"""))
        assertEquals("top", AlipayHelper.parseTradeNo("""{"alipay_trade_app_pay_response":{},"trade_no":"top"}"""))
        // Blank or non-JSON input gives an empty result instead of throwing.
        assertEquals("", AlipayHelper.parseTradeNo("  "))
        assertEquals("", AlipayHelper.parseTradeNo("not json"))
    }

    @Test
    fun thePaymentStatusDecidesTheResult() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // resultStatus 9000 maps to Success, carrying the trade number parsed from result.
        PayTask.nextResult = mapOf("resultStatus" to "9000", "result" to """{"trade_no":"T9"}""")
        assertEquals(AlipayHelper.Result.Success("T9"), runBlocking { AlipayHelper.pay(activity, "order") })
        // A map without resultStatus maps to Failed, carrying an empty string.
        PayTask.nextResult = mapOf("memo" to "no status")
        assertEquals(AlipayHelper.Result.Failed(""), runBlocking { AlipayHelper.pay(activity, "order") })
        // Clears the injected result so later tests are not affected.
        PayTask.nextResult = null
    }

    @Test
    fun proCoversFallBackToTheBookCoverForFreeUsers() {
        // fm2 needs Pro, so a free user falls back to BOOK. fm1 stays available without Pro, and
        // an unknown name gives BOOK even for Pro.
        assertEquals(DocumentCoverStyle.BOOK, DocumentCoverStyle.effectiveStyle("fm2", isPro = false))
        assertEquals(DocumentCoverStyle.FM1, DocumentCoverStyle.effectiveStyle("fm1", isPro = false))
        assertEquals(DocumentCoverStyle.FM2, DocumentCoverStyle.effectiveStyle("fm2", isPro = true))
        assertEquals(DocumentCoverStyle.BOOK, DocumentCoverStyle.effectiveStyle("unknown", isPro = true))
    }

    @Test
    fun lastReadIsToldInDaysAndTheTypeByExtension() {
        fun file(path: String, lastRead: Date?) = ChmFile("id", path, path, 1.0, lastRead)
        // Milliseconds in one day.
        val day = 24 * 60 * 60 * 1000L
        assertEquals("从未阅读", file("a.chm", null).formattedLastRead)
        // Each age is pushed a minute past whole days, so it lands inside day 3 or day 1 rather
        // than on a boundary.
        assertEquals("3天前", file("a.chm", Date(System.currentTimeMillis() - 3 * day - 60_000)).formattedLastRead)
        assertEquals("昨天", file("a.chm", Date(System.currentTimeMillis() - day - 60_000)).formattedLastRead)
        assertTrue(file("a.chm", Date()).formattedLastRead.startsWith("今天 "))
        // The extension match ignores case, and any extension other than TXT, even .pdf, is
        // classed as CHM.
        assertEquals(DocumentFileType.TXT, file("/d/a.TXT", null).fileType)
        assertEquals(DocumentFileType.CHM, file("/d/a.pdf", null).fileType)
    }
}
