/*
 * Holds the favorites screen state in a StateFlow for observers to collect. Loading scans the
 * supported files on the IO dispatcher, builds a ChmFile for each one, keeps only the favorites
 * and publishes them on Main. Removing a favorite clears its stored flag, then drops it from the
 * current list by id without rescanning.
 */
package com.zallalio.chmreader.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zallalio.chmreader.data.repository.FileService
import com.zallalio.chmreader.model.ChmFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FavoritesViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(FavoritesUiState())
    val uiState: StateFlow<FavoritesUiState> = _uiState.asStateFlow()

    fun loadFavorites() {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isLoading = true) }
            // Every supported file is converted before filtering, so the work grows with the total
            // file count, not with the number of favorites.
            val files = FileService.getAllSupportedFiles().map { FileService.createChmFile(it) }
            val favorites = files.filter { it.isFavorite }
            withContext(Dispatchers.Main) {
                _uiState.update { it.copy(isLoading = false, favorites = favorites) }
            }
        }
    }

    fun removeFavorite(file: ChmFile) {
        FileService.toggleFavorite(file.name, false)
        // Every entry whose id matches is removed.
        _uiState.update { it.copy(favorites = it.favorites.filter { f -> f.id != file.id }) }
    }
}
