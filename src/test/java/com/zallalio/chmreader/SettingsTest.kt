/*
 * Drives the settings page of the launched app through its Compose UI under Robolectric. Each test
 * checks that a control's effect lands where the app keeps it: stored preferences,
 * DarkModeController, the window's flags, started intents, the clipboard or a toast. Each test
 * opens the page with settings(). Rows are reached with row(), which scrolls to a title and clicks
 * it.
 */
package com.zallalio.chmreader

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.TestApp.waitForText
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.model.DocumentCoverStyle
import com.zallalio.chmreader.viewmodel.DarkModeController
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns the scenario so a test can reach the Activity. TestApp.start runs before after its
     * reset and before the launch, so it can seed state the screen reads when it opens.
     */
    private fun settings(before: () -> Unit = {}) = TestApp.start(before = before).also {
        compose.waitForText("设置")
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("阅读设置")
    }

    /**
     * Scrolling first lets rows below the fold be clicked. onNodeWithText fails unless exactly one
     * node has the title, so only unique titles work here.
     */
    private fun row(title: String) = compose.onNodeWithText(title).performScrollTo().performClick()

    @Test
    fun switchesAndTheFontSizeSheetTakeEffectAndPersist() {
        val scenario = settings()
        // Switches are picked by their order on screen: index 0 must be dark mode and index 1
        // keep-screen-on, so reordering them breaks this test.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        assertTrue(AppPreferences.getBoolean(AppPreferences.KEY_DARK_MODE))
        assertTrue(DarkModeController.isDarkMode.value)

        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // Lets pending UI work settle before the window flags are read from the Activity.
        compose.waitForIdle()
        assertTrue(AppPreferences.getBoolean(AppPreferences.KEY_SCREEN_ALWAYS_ON))
        scenario.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0) }

        row("字体大小")
        compose.onAllNodesWithText("A")[1].performClick()
        compose.onNodeWithText("完成").performClick()
        assertEquals(15, AppPreferences.getInt(AppPreferences.KEY_READER_FONT_SIZE))
        compose.onNodeWithText("当前: 15pt").assertExists()
    }

    @Test
    fun cacheLinksContactAppInfoAndShare() {
        // 300 × 1024 = 307,200 bytes. Divided by 1,024² that is about 0.29, and by 1,000² about
        // 0.31; either way one decimal gives 0.3. The file is written before settings(), so the
        // page measures it when it opens.
        File(TestApp.app.cacheDir, "pages.bin").writeBytes(ByteArray(300 * 1024))
        settings()
        compose.waitForText("当前缓存: 0.3 MB")
        row("清除缓存")
        compose.onNodeWithText("清除").performClick()
        compose.waitForText("无缓存")
        assertEquals(0, TestApp.app.cacheDir.listFiles()!!.size)

        // Robolectric records startActivity calls on the application's shadow, and each
        // nextStartedActivity takes the oldest one left. The reads below must therefore follow the
        // order of the row clicks.
        val started = shadowOf(TestApp.app)
        row("用户协议")
        assertEquals("https://reader-app.example/terms.html", started.nextStartedActivity.dataString)
        row("隐私政策")
        assertEquals("https://reader-app.example/privacy.html", started.nextStartedActivity.dataString)

        row("联系我们")
        compose.onNodeWithText("复制邮箱").performClick()
        val clipboard = TestApp.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("support@reader-app.example", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("邮箱已复制", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("关闭").performClick()

        row("应用信息")
        compose.onNodeWithText("CHM Reader", substring = true).assertExists()
        compose.onNodeWithText("好的").performClick()

        row("分享应用")
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("推荐一款好用的CHM阅读器"))
    }

    @Test
    fun theAccountCardAndBannerLeadToLoginAndSubscription() {
        val scenario = settings()
        row("登录/注册")
        compose.waitForText("账号登录")
        // Back goes through the Activity's OnBackPressedDispatcher, the same path a system back
        // takes.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("免费版")
        row("立即升级")
        compose.waitForText("升级到专业版")
    }

    @Test
    fun coverSettingsStoreAFreeCoverAndSendProCoversToTheSubscription() {
        settings()
        row("封面设置")
        compose.waitForText("选择宫格视图下文档封面的显示样式")
        compose.onNodeWithText(DocumentCoverStyle.FM1.displayName).performClick()
        assertEquals("fm1", AppPreferences.getString(DocumentCoverStyle.STORAGE_KEY))
        compose.onNodeWithText(DocumentCoverStyle.FM2.displayName).performScrollTo().performClick()
        compose.waitForText("升级到专业版")
        // The pro cover sends the user to the subscription page, and the style chosen before stays
        // stored.
        assertEquals("fm1", AppPreferences.getString(DocumentCoverStyle.STORAGE_KEY))
    }
}
