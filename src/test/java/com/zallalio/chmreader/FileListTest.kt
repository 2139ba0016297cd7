/*
 * Exercises the library tab through the UI and the system document picker. The first test writes
 * files into TestApp.documents, then searches, sorts, switches layout and deletes, reading the
 * on-screen order from node positions. The second test feeds picked documents through
 * Robolectric's content resolver and activity-result shadows to check the import rules and the
 * free import limit. Results are checked on screen, in the documents folder and in AppPreferences.
 */
package com.zallalio.chmreader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.TestApp.waitForText
import com.zallalio.chmreader.data.prefs.AppPreferences
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FileListTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Sorts the given names by the vertical position of their nodes, which gives their
     * top-to-bottom order on screen. Each name must match exactly one node, or fetchSemanticsNode
     * fails.
     */
    private fun order(vararg names: String): List<String> =
        names.sortedBy { compose.onNode(hasText(it)).fetchSemanticsNode().positionInRoot.y }

    /**
     * Opens the overflow menu and clicks each item in turn, such as a submenu followed by its
     * entry.
     */
    private fun menu(vararg items: String) {
        compose.onNodeWithContentDescription("更多选项").performClick()
        items.forEach { compose.onNodeWithText(it).performClick() }
    }

    @Test
    fun theFilesTabSearchesSortsSwitchesLayoutAndDeletes() {
        // alpha.txt is 5000 bytes and beta.txt is 1 byte, so size order and name order differ.
        File(TestApp.documents, "alpha.txt").writeText("a".repeat(5000))
        File(TestApp.documents, "beta.txt").writeText("b")
        TestApp.start()
        compose.waitForText("alpha.txt")
        // Starting the app copies the sample archive into the documents folder.
        assertTrue(File(TestApp.documents, "Sample.chm").exists())

        // Search ignores case: "ALP" keeps alpha.txt and hides beta.txt.
        compose.onNode(hasSetTextAction()).performTextInput("ALP")
        compose.onNodeWithText("beta.txt").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextClearance()

        menu("排序", "名称")
        // Name sort starts out descending and compares names ignoring case, which gives Sample,
        // beta, alpha.
        assertEquals(listOf("Sample.chm", "beta.txt", "alpha.txt"), order("alpha.txt", "beta.txt", "Sample.chm"))
        // Choosing "升序" flips the current sort to ascending.
        menu("排序", "升序")
        assertEquals(listOf("alpha.txt", "beta.txt", "Sample.chm"), order("alpha.txt", "beta.txt", "Sample.chm"))
        menu("排序", "大小")
        // Size sort in ascending order gives 1 byte, then 5000 bytes, then the sample archive,
        // which the expected order shows is the largest.
        assertEquals(listOf("beta.txt", "alpha.txt", "Sample.chm"), order("alpha.txt", "beta.txt", "Sample.chm"))

        compose.onNodeWithText("alpha.txt").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("alpha.txt").assertDoesNotExist()
        // Deleting a user file removes it from disk as well as from the list.
        assertFalse(File(TestApp.documents, "alpha.txt").exists())

        menu("视图", "宫格视图")
        assertEquals("grid", AppPreferences.getString(AppPreferences.KEY_LIBRARY_LAYOUT))
        // Grid cards leave out the last-read text that list rows show.
        compose.onNode(hasText("从未阅读", substring = true)).assertDoesNotExist()
        compose.onNodeWithText("Sample.chm").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("Sample.chm").assertDoesNotExist()
        // Deleting the sample only hides it through KEY_SAMPLE_HIDDEN, and the file stays on disk.
        assertTrue(AppPreferences.getBoolean(AppPreferences.KEY_SAMPLE_HIDDEN))
        assertTrue(File(TestApp.documents, "Sample.chm").exists())
    }

    /** Clicks [button], then answers the system picker with a document named [name]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, button: () -> Unit, name: String) {
        button()
        compose.waitForIdle()
        val uri = Uri.parse("content://picker/documents/$name")
        // The stream must be registered before receiveResult, because answering the picker starts
        // the copy of "text of <name>".
        shadowOf(TestApp.app.contentResolver).registerInputStream(uri, ByteArrayInputStream("text of $name".toByteArray()))
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // Confirms the button launched ACTION_OPEN_DOCUMENT, then answers that same intent
            // with RESULT_OK and the URI as its data.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun importCopiesDocumentsRefusesBadOnesAndStopsAFreeUserAfterTwo() {
        // Hides the sample before start so the library opens on its empty state, which offers its
        // own import button.
        val scenario = TestApp.start { AppPreferences.putBoolean(AppPreferences.KEY_SAMPLE_HIDDEN, true) }
        compose.waitForText("暂无文件")
        // fab is the floating import button. The first import goes through the empty-state button
        // instead.
        val fab = { compose.onNodeWithContentDescription("导入文件").performClick(); Unit }

        pick(scenario, { compose.onNodeWithText("导入文件").performScrollTo().performClick() }, "notes.txt")
        compose.waitForText("notes.txt")
        assertEquals("text of notes.txt", File(TestApp.documents, "notes.txt").readText())

        pick(scenario, fab, "book.pdf")
        // A .pdf is refused by its extension.
        compose.waitForText("不支持的文件类型")
        compose.onNodeWithText("确定").performClick()
        pick(scenario, fab, "notes.txt")
        // A name that already exists is refused, not renamed.
        compose.waitForText("文件已存在")
        compose.onNodeWithText("确定").performClick()
        // Only the successful import is counted, so the two refusals leave KEY_IMPORT_COUNT at 1.
        assertEquals(1, AppPreferences.getInt(AppPreferences.KEY_IMPORT_COUNT))

        pick(scenario, fab, "guide.chm")
        compose.waitForText("guide.chm")
        pick(scenario, fab, "third.txt")
        // After two counted imports, the third shows the Pro offer and copies nothing.
        compose.onNodeWithText("Pro版体验").assertExists()
        assertFalse(File(TestApp.documents, "third.txt").exists())
        compose.onNodeWithText("查看订阅").performClick()
        compose.waitForText("升级到专业版")
    }
}
