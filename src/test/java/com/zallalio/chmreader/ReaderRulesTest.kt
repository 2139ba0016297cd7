/*
 * Checks ReaderViewModel rules without the UI: page order from the TOC, the free page limit, link
 * normalisation, charset detection and encoding locks. reader() writes a file into the documents
 * folder and waits until the view model has content or an error. open() navigates and waits for
 * contentVersion to rise, so each navigation is seen even when the content text repeats.
 */
package com.zallalio.chmreader

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.data.network.model.SubscriptionInfo
import com.zallalio.chmreader.data.repository.FileService
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.viewmodel.ReaderViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReaderRulesTest {

    @Before fun reset() = TestApp.reset()

    private fun reader(name: String, bytes: ByteArray? = null): ReaderViewModel {
        val file = File(TestApp.documents, name)
        if (bytes != null) file.writeBytes(bytes)
        else TestApp.app.assets.open("Sample.chm").use { input -> file.outputStream().use { input.copyTo(it) } }
        return ReaderViewModel().apply {
            setup(FileService.createChmFile(file))
            // Waits for either outcome, so a file that fails to load does not stall the wait.
            TestApp.await { uiState.value.content.isNotEmpty() || uiState.value.errorMessage != null }
        }
    }

    private fun ReaderViewModel.open(url: String): String {
        // Reads the version before navigating, so the rise awaited below comes from this call.
        val version = uiState.value.contentVersion
        navigateToPage(url)
        TestApp.await { uiState.value.contentVersion > version }
        return uiState.value.content
    }

    @Test
    fun pagesFollowTheTocAndTheFreeLimitSparesTheSampleAndPro() {
        val copy = reader("Guide.chm")
        // allPages flattens the TOC depth-first into reading order.
        assertEquals(
            listOf("/index.htm", "/import.htm", "/toc.htm", "/encoding.htm", "/gb2312.htm", "/fontsize.htm", "/favorites.htm", "/member.htm"),
            copy.allPages.map { it.url }
        )
        // Access is by index: indices 0 to 4 (the first five pages) are free, and index 5 onward
        // needs Pro.
        assertTrue(copy.canAccessPage(4))
        assertFalse(copy.canAccessPage(5))
        // /member.htm is index 7, past the limit, while a URL outside the TOC is not limited.
        assertFalse(copy.canAccessPage("/member.htm"))
        assertTrue(copy.canAccessPage("/not-in-toc.htm"))
        copy.open("/gb2312.htm")
        // On the last free page, next is blocked and flagged as needing Pro.
        assertFalse(copy.canGoToNextPage)
        assertTrue(copy.nextPageRequiresPro)

        // The same archive under the name Sample.chm is exempt from the limit.
        val sample = reader("Sample.chm")
        sample.open("/gb2312.htm")
        assertTrue(sample.canGoToNextPage)
        assertFalse(sample.nextPageRequiresPro)

        // Becoming Pro lifts the limit on the existing view model without reloading it.
        SubscriptionManager.updateFrom(SubscriptionInfo(true, "yearly", 30, "剩余30天"))
        assertTrue(copy.canAccessPage(7))
        assertTrue(copy.canGoToNextPage)
    }

    @Test
    fun linksLoseTheirFragmentAreDecodedAndMatchIgnoringCase() {
        val vm = reader("Sample.chm")
        // The fragment is dropped, and the path is matched ignoring case.
        assertTrue(vm.open("/Import.HTM#top").contains("导入文档"))
        // %2E decodes to ".", giving toc.htm without a leading slash.
        assertTrue(vm.open("toc%2Ehtm").contains("目录与翻页"))
        // A malformed escape shows the load-failure text instead of throwing.
        assertTrue(vm.open("/%zz.htm").contains("无法加载内容"))
        // Resource reads drop the fragment too.
        assertTrue(vm.readResource("/images/logo.png#x")!!.isNotEmpty())
    }

    @Test
    fun pagesAreDecodedByTheirMetaCharsetAndTextsByTheFallbackChain() {
        assertTrue(reader("Sample.chm").open("/gb2312.htm").contains("本页以 GB2312 编码保存"))
        // Not UTF-8, GB18030, Big5 or windows-1252: only ISO-8859-1 takes it.
        val latin = reader("odd.txt", byteArrayOf(0xFF.toByte(), 0x81.toByte(), 0x8D.toByte()))
        // ISO-8859-1 maps each byte to the code point of the same value; for example, 0xFF becomes
        // U+00FF.
        assertTrue(latin.uiState.value.content.contains("\u00FF\u0081\u008D"))
    }

    @Test
    fun aLockedEncodingIsIgnoredForAFreeUser() {
        val vm = reader("story.txt", "春".toByteArray(charset("GBK")))
        // For a free user, index 5 is locked and 99 is out of range, and both leave the index at
        // 0.
        vm.switchToEncoding(5)
        assertEquals(0, vm.uiState.value.currentEncodingIndex)
        vm.switchToEncoding(99)
        assertEquals(0, vm.uiState.value.currentEncodingIndex)
        SubscriptionManager.updateFrom(SubscriptionInfo(true, "yearly", 30, null))
        vm.switchToEncoding(5)
        // Once the user is Pro, index 5 selects BIG5.
        assertEquals("BIG5", vm.uiState.value.currentEncodingName)
    }
}
