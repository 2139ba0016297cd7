/*
 * Immutable state for the file list screen: files, search text, sort choice (DATE, DESCENDING by
 * default), an import error that is null when there is none, and an upgrade-alert flag.
 */
package com.zallalio.chmreader.viewmodel

import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.model.SortOption
import com.zallalio.chmreader.model.SortOrder

data class FileListUiState(
    val files: List<ChmFile> = emptyList(),
    val isLoading: Boolean = false,
    val searchText: String = "",
    val sortOption: SortOption = SortOption.DATE,
    val sortOrder: SortOrder = SortOrder.DESCENDING,
    val importError: String? = null,
    val showUpgradeAlert: Boolean = false
)
