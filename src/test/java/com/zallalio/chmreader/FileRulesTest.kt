/*
 * Checks FileService and FileListViewModel rules without the UI, after TestApp.reset runs before
 * each test. Imports read from Robolectric's content resolver, which serves streams registered per
 * URI. Sorting and filtering are read from the view model's uiState after TestApp.await waits for
 * the asynchronous load. Pro state is set directly through SubscriptionManager.updateFrom.
 */
package com.zallalio.chmreader

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.data.network.model.SubscriptionInfo
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.data.repository.FileService
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.model.SortOption
import com.zallalio.chmreader.model.SortOrder
import com.zallalio.chmreader.viewmodel.FileListViewModel
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FileRulesTest {

    @Before fun reset() = TestApp.reset()

    @Test
    fun importRefusesANamelessUriAndLeavesNothingOfAFailedCopy() {
        // A URI with no last path segment gives no file name, so import fails with this message
        // before any copy.
        assertEquals("无法读取所选文件", FileService.importFile(Uri.parse("content://picker/")).exceptionOrNull()!!.message)

        val broken = Uri.parse("content://picker/documents/broken.txt")
        // No stream is registered for this URI, so the copy fails and the partly written file must
        // be removed.
        assertTrue(FileService.importFile(broken).isFailure)
        assertFalse(File(TestApp.documents, "broken.txt").exists())
        // A retry is not taken for a duplicate of the failed copy.
        shadowOf(TestApp.app.contentResolver).registerInputStream(broken, ByteArrayInputStream("ok".toByteArray()))
        // getOrThrow rethrows any failure, so this line also checks that the retry succeeds.
        assertEquals("broken.txt", FileService.importFile(broken).getOrThrow().name)
    }

    @Test
    fun deletingAMissingFileStillClearsItsStoredState() {
        // Creates stored state for a name that has no file on disk.
        FileService.toggleFavorite("gone.chm", true)
        FileService.updateLastReadTime("gone.chm")
        // deleteFile returns true even with no file, as long as the stored state is cleared.
        assertTrue(FileService.deleteFile("gone.chm"))
        assertFalse(AppPreferences.isFavorite("gone.chm"))
        assertEquals(0L, AppPreferences.getLastRead("gone.chm"))
    }

    @Test
    fun theSampleIsCopiedOnceAndNeverOverwritten() {
        File(TestApp.documents, "Sample.chm").writeText("mine")
        // An existing Sample.chm blocks the copy, whatever its contents.
        FileService.copySampleFileIfNeeded()
        assertEquals("mine", File(TestApp.documents, "Sample.chm").readText())
    }

    @Test
    fun dateSortPutsNeverReadFilesOldest() {
        for (name in listOf("old.txt", "never.txt", "new.txt")) File(TestApp.documents, name).writeText(name)
        // Hides the sample so only the three written files are listed.
        AppPreferences.putBoolean(AppPreferences.KEY_SAMPLE_HIDDEN, true)
        AppPreferences.setLastRead("old.txt", 1_000L)
        AppPreferences.setLastRead("new.txt", 2_000L)
        val vm = FileListViewModel()
        TestApp.await { vm.uiState.value.files.size == 3 }
        // The default sort is date descending: 2000, then 1000, then the never-read file, which
        // counts as oldest.
        assertEquals(listOf("new.txt", "old.txt", "never.txt"), vm.uiState.value.files.map { it.name })
        vm.selectSortOrder(SortOrder.ASCENDING)
        // Ascending puts the never-read file first.
        assertEquals(listOf("never.txt", "old.txt", "new.txt"), vm.uiState.value.files.map { it.name })
        vm.selectSortOption(SortOption.NAME)
        vm.onSearchTextChange("E")
        // Name sort keeps the ascending order. The search "E" ignores case, so it keeps the names
        // containing e, never.txt and new.txt, and drops old.txt.
        assertEquals(listOf("never.txt", "new.txt"), vm.uiState.value.files.map { it.name })
    }

    @Test
    fun proImportsAreNeitherLimitedNorCounted() {
        // Makes the user Pro, and sets the counter to 5, already past the free limit.
        SubscriptionManager.updateFrom(SubscriptionInfo(true, "lifetime", null, "永久有效"))
        AppPreferences.putInt(AppPreferences.KEY_IMPORT_COUNT, 5)
        val uri = Uri.parse("content://picker/documents/pro.txt")
        shadowOf(TestApp.app.contentResolver).registerInputStream(uri, ByteArrayInputStream("pro".toByteArray()))
        val vm = FileListViewModel()
        vm.addFile(uri)
        TestApp.await { vm.uiState.value.files.any { it.name == "pro.txt" } }
        assertFalse(vm.uiState.value.showUpgradeAlert)
        // The counter is unchanged because Pro imports are not counted.
        assertEquals(5, AppPreferences.getInt(AppPreferences.KEY_IMPORT_COUNT))
    }
}
