/*
 * Follows one favorite through the UI: mark it in the reader, find it and open it from the "收藏"
 * tab, then remove it with a long press. AppPreferences is checked after marking and after
 * removing, and the empty state's button is checked to lead back to the library.
 */
package com.zallalio.chmreader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.TestApp.waitForPage
import com.zallalio.chmreader.TestApp.waitForText
import com.zallalio.chmreader.data.prefs.AppPreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FavoritesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aFavoriteIsListedOpenedAndRemoved() {
        val scenario = TestApp.start()
        compose.waitForText("Sample.chm")
        compose.onNodeWithText("Sample.chm").performClick()
        compose.waitForPage(scenario, "欢迎使用 CHM 阅读器")
        // Two nodes carry the "收藏" description on this screen. The one at index 1 marks the
        // document, as the preference check right after confirms.
        compose.onAllNodesWithContentDescription("收藏")[1].performClick()
        assertTrue(AppPreferences.isFavorite("Sample.chm"))
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithText("收藏").performClick()
        // The count text confirms exactly one entry before it is opened.
        compose.waitForText("1 个收藏")
        compose.onNodeWithText("Sample.chm").performClick()
        compose.waitForPage(scenario, "欢迎使用 CHM 阅读器")
        compose.onNodeWithContentDescription("返回").performClick()

        compose.waitForText("1 个收藏")
        // A long press opens the entry's menu, which holds the remove action.
        compose.onNodeWithText("Sample.chm").performTouchInput { longClick() }
        compose.onNodeWithText("取消收藏").performClick()
        compose.onNodeWithText("暂无收藏").assertExists()
        assertFalse(AppPreferences.isFavorite("Sample.chm"))
        compose.onNodeWithText("浏览文档库").performClick()
        compose.waitForText("我的文档")
    }
}
