/*
 * Starts the app with no stored consent and checks both answers to the agreement dialog. Agreeing
 * stores privacyPolicyAgreed, counts the launch and shows the main tabs. Declining finishes the
 * activity and leaves the flag unset.
 */
package com.zallalio.chmreader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.TestApp.waitForText
import com.zallalio.chmreader.data.prefs.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConsentTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun firstLaunchAsksConsentAndAgreeingShowsTheTabs() {
        TestApp.start(consented = false)
        compose.onNodeWithText("用户协议与隐私政策").assertExists()
        // The dialog text comes from PrivacyDataPolicy, so the test reads its first section title
        // there rather than from a copied string.
        compose.onNodeWithText(PrivacyDataPolicy.contentSections.first().title).assertExists()

        compose.onNodeWithText("同意并继续").performClick()

        compose.waitForText("我的文档")
        compose.onNodeWithText("收藏").assertExists()
        compose.onNodeWithText("设置").assertExists()
        assertTrue(AppPreferences.getBoolean("privacyPolicyAgreed"))
        // The first consented launch is counted exactly once.
        assertEquals(1, AppPreferences.getInt("appLaunchCount"))
    }

    @Test
    fun decliningFinishesTheActivity() {
        val scenario = TestApp.start(consented = false)
        compose.onNodeWithText("不同意并退出").performClick()
        // Lets the click's handling settle before the activity's finishing state is read.
        compose.waitForIdle()
        scenario.onActivity { assertTrue(it.isFinishing) }
        assertTrue(!AppPreferences.getBoolean("privacyPolicyAgreed"))
    }
}
