/*
 * Backs the settings screen with one StateFlow whose toggles and font size are read synchronously
 * from AppPreferences when the view model is built. Each setter writes the preference first and
 * then mirrors the value into the state. The dark-mode and screen-on setters also push the value
 * to their controllers. Cache size is measured on the IO dispatcher at init and reset after
 * clearing, with each result switched back to Main before the state is updated.
 */
package com.zallalio.chmreader.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.data.repository.FileService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsViewModel : ViewModel() {
    /**
     * cacheSizeMb is not passed here, so it keeps SettingsUiState's default until
     * calculateCacheSize finishes.
     */
    private val _uiState = MutableStateFlow(
        SettingsUiState(
            isDarkModeEnabled = AppPreferences.getBoolean("isDarkModeEnabled"),
            isScreenAlwaysOn = AppPreferences.getBoolean("isScreenAlwaysOn"),
            fontSize = AppPreferences.getInt("readerFontSize", AppPreferences.DEFAULT_READER_FONT_SIZE)
        )
    )
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * This must follow the _uiState initializer because Kotlin runs property initializers and init
     * blocks in declaration order, and the launched coroutine updates _uiState.
     */
    init {
        calculateCacheSize()
    }

    /**
     * Persisting before updating the state keeps the stored value and the shown value in step,
     * even if the controller call fails.
     */
    fun setDarkMode(enabled: Boolean) {
        AppPreferences.putBoolean("isDarkModeEnabled", enabled)
        _uiState.update { it.copy(isDarkModeEnabled = enabled) }
        DarkModeController.setDarkMode(enabled)
    }

    fun setScreenAlwaysOn(enabled: Boolean) {
        AppPreferences.putBoolean("isScreenAlwaysOn", enabled)
        _uiState.update { it.copy(isScreenAlwaysOn = enabled) }
        ScreenOnController.setKeepScreenOn(enabled)
    }

    fun setFontSize(size: Int) {
        AppPreferences.putInt("readerFontSize", size)
        _uiState.update { it.copy(fontSize = size) }
    }

    fun clearCache() {
        viewModelScope.launch(Dispatchers.IO) {
            FileService.clearCache()
            withContext(Dispatchers.Main) {
                // The size is set straight to 0.0 after clearing rather than measured again, which
                // saves a second IO pass.
                _uiState.update { it.copy(cacheSizeMb = 0.0) }
            }
        }
    }

    private fun calculateCacheSize() {
        viewModelScope.launch(Dispatchers.IO) {
            val size = FileService.cacheSizeMb()
            withContext(Dispatchers.Main) {
                _uiState.update { it.copy(cacheSizeMb = size) }
            }
        }
    }
}
