/*
 * Immutable snapshot of the favorites screen: its file list and loading flag.
 */
package com.zallalio.chmreader.viewmodel

import com.zallalio.chmreader.model.ChmFile

data class FavoritesUiState(
    val favorites: List<ChmFile> = emptyList(),
    val isLoading: Boolean = false
)
