/*
 * Holds the state of the file list screen. Supported files are read through FileService on the IO
 * dispatcher and kept in allFiles, and a filtered, sorted copy is published through uiState.
 * Changing the search text, the sort option or the sort order rebuilds the visible list from
 * allFiles inside one update. Imports are limited by a free-user count stored in AppPreferences,
 * and a successful import triggers a reload. A delete either hides the sample through a preference
 * flag or removes the file, then prunes allFiles in place.
 */
package com.zallalio.chmreader.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.data.repository.FileService
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.model.SortOption
import com.zallalio.chmreader.model.SortOrder
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 免费版最大导入文件数 */
private const val FREE_USER_IMPORT_LIMIT = 2

class FileListViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(FileListUiState())
    val uiState: StateFlow<FileListUiState> = _uiState.asStateFlow()

    /**
     * This is the unfiltered source that applyFilterAndSort reads. uiState.files is always derived
     * from it and is never the source.
     */
    private var allFiles: List<ChmFile> = emptyList()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // 首次启动时复制 Sample.chm
            FileService.copySampleFileIfNeeded()
            // This runs after the copy, so a newly copied sample already appears in the first
            // listing.
            loadFilesInternal()
        }
    }

    fun loadFiles() {
        viewModelScope.launch(Dispatchers.IO) {
            loadFilesInternal()
        }
    }

    private suspend fun loadFilesInternal() {
        _uiState.update { it.copy(isLoading = true) }
        // When this flag is set, only the entry named exactly Sample.chm is dropped. A hidden
        // sample therefore stays hidden across reloads while its file stays on disk.
        val sampleHidden = AppPreferences.getBoolean("sampleFileHidden")
        val files = FileService.getAllSupportedFiles()
            .filter { file ->
                !(sampleHidden && file.name == "Sample.chm")
            }
            .map { FileService.createChmFile(it) }
        // allFiles is assigned before the update, so applyFilterAndSort builds the list from the
        // fresh files.
        withContext(Dispatchers.Main) {
            allFiles = files
            _uiState.update { state ->
                state.copy(
                    files = applyFilterAndSort(state),
                    isLoading = false
                )
            }
        }
    }

    fun onSearchTextChange(text: String) {
        _uiState.update { state ->
            val newState = state.copy(searchText = text)
            newState.copy(files = applyFilterAndSort(newState))
        }
    }

    fun selectSortOption(option: SortOption) {
        _uiState.update { state ->
            val newState = state.copy(sortOption = option)
            newState.copy(files = applyFilterAndSort(newState))
        }
    }

    fun selectSortOrder(order: SortOrder) {
        _uiState.update { state ->
            val newState = state.copy(sortOrder = order)
            newState.copy(files = applyFilterAndSort(newState))
        }
    }

    /**
     * The search is a case-insensitive substring match, so "help" matches "MyHelp.chm". Files with
     * no lastRead sort as Date(0), which puts them first in ascending order and last in descending
     * order. Descending order is simply the ascending result reversed.
     */
    private fun applyFilterAndSort(state: FileListUiState): List<ChmFile> {
        val filtered = if (state.searchText.isEmpty()) allFiles else
            allFiles.filter { it.name.lowercase(Locale.ROOT).contains(state.searchText.lowercase(Locale.ROOT)) }
        val sorted = when (state.sortOption) {
            SortOption.NAME -> filtered.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            SortOption.DATE -> filtered.sortedBy { it.lastRead ?: Date(0) }
            SortOption.SIZE -> filtered.sortedBy { it.size }
        }
        return if (state.sortOrder == SortOrder.DESCENDING) sorted.reversed() else sorted
    }

    private fun canImportFile(): Boolean {
        // Pro users skip the count. Free users may import while the count is 0 or 1 and are
        // blocked once it reaches 2.
        if (SubscriptionManager.isPro.value) return true
        val importCount = AppPreferences.getInt("importCount")
        return importCount < FREE_USER_IMPORT_LIMIT
    }

    fun addFile(uri: Uri) {
        if (!canImportFile()) {
            // No IO is started here, so isLoading is left untouched.
            _uiState.update { it.copy(showUpgradeAlert = true) }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isLoading = true) }
            val result = FileService.importFile(uri)
            // 回调中回到主线程更新 StateFlow
            withContext(Dispatchers.Main) {
                result.onSuccess { file ->
                    if (!SubscriptionManager.isPro.value) {
                        AppPreferences.putInt(
                            "importCount",
                            AppPreferences.getInt("importCount") + 1
                        )
                    }
                    // This launches a new IO load, and that load is what clears isLoading.
                    loadFiles()
                }.onFailure { e ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            importError = e.message ?: "未知错误"
                        )
                    }
                }
            }
        }
    }

    fun deleteFile(file: ChmFile) {
        if (file.name == "Sample.chm") {
            // 隐藏 Sample 文件，不删除物理文件
            AppPreferences.putBoolean("sampleFileHidden", true)
        } else {
            // If the deletion fails, the method returns and the list stays unchanged.
            if (!FileService.deleteFile(file.name)) return
        }
        // Removing the entry by id updates the list without a reload from disk.
        allFiles = allFiles.filter { it.id != file.id }
        _uiState.update { state ->
            state.copy(files = applyFilterAndSort(state))
        }
    }

    fun dismissImportError() {
        _uiState.update { it.copy(importError = null) }
    }

    fun dismissUpgradeAlert() {
        _uiState.update { it.copy(showUpgradeAlert = false) }
    }
}
