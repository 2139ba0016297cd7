/*
 * Opens documents from the library UI and checks the reader screen end to end. The loaded URL and
 * page HTML are read through TestApp.page and waitForPage. The WebView's client is called directly
 * to check that archive resources are served and that internal links are handled by the reader.
 * The tests cover paging and the TOC overlay, the free page limit on a renamed copy of the sample,
 * the error view, text decoding and escaping, file names with URL-special characters, the encoding
 * menu and the font size setting.
 */
package com.zallalio.chmreader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.TestApp.request
import com.zallalio.chmreader.TestApp.waitForPage
import com.zallalio.chmreader.TestApp.waitForText
import java.io.File
import org.junit.Assert.assertArrayEquals
import com.zallalio.chmreader.data.prefs.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReaderTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Starts the app and opens the named file from the library; performScrollTo reaches it even
     * when the list is longer than the screen.
     */
    private fun open(name: String) = TestApp.start().also {
        compose.waitForText(name)
        compose.onNodeWithText(name).performScrollTo().performClick()
    }

    @Test
    fun sampleOpensWithItsTocPagesImagesAndLinks() {
        val scenario = open("Sample.chm")
        val first = compose.waitForPage(scenario, "欢迎使用 CHM 阅读器")
        // Pages load under a fixed local origin, so relative links such as images/logo.png resolve
        // against it.
        assertEquals("https://chm.local/index.htm", TestApp.page(scenario)!!.first)
        assertTrue(first.contains("images/logo.png"))

        // The page's image is served from the archive.
        val web = TestApp.webView(scenario)!!
        val client = shadowOf(web).webViewClient
        // The client answers a resource request with the archive's bytes. The first two bytes
        // checked below are the start of the PNG signature.
        val image = client.shouldInterceptRequest(web, request("https://chm.local/images/logo.png"))!!
        assertEquals("image/png", image.mimeType)
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), image.data.readBytes().copyOf(2))

        // Next and previous follow the TOC order.
        compose.onNodeWithText("下一页").performClick()
        compose.waitForPage(scenario, "在“文件”页点击添加按钮")
        compose.onNodeWithText("上一页").performClick()
        compose.waitForPage(scenario, "欢迎使用 CHM 阅读器")

        // TOC overlay: a nested entry opens once its parent is expanded.
        compose.onNodeWithContentDescription("目录").performClick()
        compose.onNodeWithText("使用指南").performClick()
        compose.onNodeWithText("文字编码").performClick()
        compose.waitForPage(scenario, "乱码时可在编码菜单中手动选择编码")

        // An internal link loads its page.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://chm.local/member.htm")))
        compose.waitForPage(scenario, "免费用户可阅读每个文档的前 5 页")
    }

    @Test
    fun aCopyOfTheSampleStopsAtTheFreeLimit() {
        // Guide.chm holds the sample's bytes under another name, so the free limit applies to it.
        TestApp.app.assets.open("Sample.chm").use { input -> File(TestApp.documents, "Guide.chm").outputStream().use { input.copyTo(it) } }
        val scenario = open("Guide.chm")
        compose.waitForPage(scenario, "欢迎使用 CHM 阅读器")
        // Four steps from the first page reach the fifth, which is the last free page.
        repeat(4) { compose.onNodeWithText("下一页").performClick(); compose.waitForIdle() }
        compose.waitForPage(scenario, "本页以 GB2312 编码保存")

        compose.onNodeWithText("下一页").performClick()
        // A further next tap shows the upgrade prompt instead of a page.
        compose.onNodeWithText("多页阅读").assertExists()
        compose.onNodeWithText("开通订阅").performClick()
        compose.waitForText("升级到专业版")
    }

    @Test
    fun aFileThatIsNotAChmShowsTheErrorView() {
        File(TestApp.documents, "broken.chm").writeText("not a chm")
        open("broken.chm")
        compose.waitForText("无法打开CHM文件")
        // Retry reopens the file and fails the same way.
        compose.onNodeWithText("重试").performClick()
        compose.waitForText("无法打开CHM文件")
        compose.onNodeWithText("加载失败").assertExists()
    }

    @Test
    fun aGbkTextIsDecodedAndShownWithoutAPageBar() {
        File(TestApp.documents, "story.txt").writeBytes("第一章 春天来了 <序>\n".toByteArray(charset("GBK")))
        val scenario = open("story.txt")
        // Text is HTML-escaped and each line break becomes <br>, so "<序>" shows as text.
        val html = compose.waitForPage(scenario, "第一章 春天来了 &lt;序&gt;<br>")
        // Text pages are wrapped in HTML that declares UTF-8.
        assertTrue(html.contains("<meta charset=\"UTF-8\">"))
        // Text files get neither the page bar nor the TOC button.
        compose.onNodeWithText("下一页").assertDoesNotExist()
        compose.onNodeWithContentDescription("目录").assertDoesNotExist()
    }

    @Test
    fun aNameWithASpaceAPlusAndAPercentSignOpens() {
        // Space, plus and percent all carry special meaning in URLs and form encoding.
        File(TestApp.documents, "C++ 100%.txt").writeText("plus and percent")
        val scenario = open("C++ 100%.txt")
        compose.waitForPage(scenario, "plus and percent")
    }

    @Test
    fun theEncodingMenuRedecodesWithAFreeEncodingAndSendsALockedOneToTheUpgrade() {
        File(TestApp.documents, "story.txt").writeBytes("第一章".toByteArray(charset("GBK")))
        val scenario = open("story.txt")
        compose.waitForPage(scenario, "第一章")

        // The encoding button reads "自动" until an encoding is chosen.
        compose.onNodeWithText("自动").performClick()
        compose.onNodeWithText("简体中文").assertExists()
        compose.onNodeWithText("ISO-8859-1").performScrollTo().performClick()
        // The expected text is the GBK bytes read as ISO-8859-1, so the Chinese text no longer
        // appears.
        val latin = compose.waitForPage(scenario, String("第一章".toByteArray(charset("GBK")), Charsets.ISO_8859_1))
        assertFalse(latin.contains("第一章"))
        // The button now shows the chosen encoding.
        compose.onNodeWithText("ISO-8859-1").assertExists()

        compose.onNodeWithText("ISO-8859-1").performClick()
        // BIG5 is locked for free users, so choosing it opens the upgrade screen.
        compose.onNodeWithText("BIG5").performScrollTo().performClick()
        compose.waitForText("升级到专业版")
    }

    @Test
    fun theReadersFontSizeSheetIsStoredAndStylesThePage() {
        val scenario = open("Sample.chm")
        // The page style starts at the default of 14px.
        compose.waitForPage(scenario, "font-size: 14px")
        compose.onNodeWithContentDescription("阅读设置").performClick()
        // Index 1 picks the second node labelled "A"; one tap there moves the size from 14 to 15.
        compose.onAllNodesWithText("A")[1].performClick()
        compose.onNodeWithText("完成").performClick()
        // The new size is already stored when the sheet closes, before the page restyles.
        assertEquals(15, AppPreferences.getInt(AppPreferences.KEY_READER_FONT_SIZE))
        compose.waitForPage(scenario, "font-size: 15px")
    }
}
