/*
 * Immutable settings state; defaults: dark mode off, zero cache, font size 16.
 */
package com.zallalio.chmreader.viewmodel

data class SettingsUiState(
    val isDarkModeEnabled: Boolean = false,
    val isScreenAlwaysOn: Boolean = false,
    val cacheSizeMb: Double = 0.0,
    val fontSize: Int = 16
)
