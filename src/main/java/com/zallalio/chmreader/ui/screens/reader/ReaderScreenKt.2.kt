package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.zallalio.chmreader.viewmodel.ReaderUiState

// Font size steps are kept within 12..28 by the decrease/increase buttons.
private fun fontSizeDecrease(size: Int, onChange: (Int) -> Unit) { if (size > 12) onChange(size - 1) }
private fun fontSizeIncrease(size: Int, onChange: (Int) -> Unit) { if (size < 28) onChange(size + 1) }
/**
 * The float is truncated, not rounded, so 17.9 gives 17; there is no 12..28 check here, so the
 * slider's own range limits the size.
 */
private fun fontSizeSliderChange(onChange: (Int) -> Unit, v: Float) { onChange(v.toInt()) }

private fun readUiState(state: State<ReaderUiState>): ReaderUiState { return state.value }

private fun MutableIntState.set(value: Int) { intValue = value }
