package com.zallalio.chmreader.viewmodel

import com.zallalio.chmreader.model.TocItem

/**
 * UI 状态，不可变数据类。
 */
data class ReaderUiState(
    val content: String = "",
    val isLoading: Boolean = false,
    val isFavorite: Boolean = false,
    val currentPage: String = "",
    val toc: List<TocItem> = emptyList(),
    val isShowingToc: Boolean = false,
    val errorMessage: String? = null,
    // TXT 编码相关
    val currentEncodingIndex: Int = 0,
    val currentEncodingName: String = "自动",
    val isTxtFile: Boolean = false,
    val expandedTocIds: Set<String> = emptySet(),
    // 内容版本号
    val contentVersion: Int = 0
)
