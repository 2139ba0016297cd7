package com.zallalio.chmreader.ui.screens.filelist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.ui.theme.AppColorScheme
import com.zallalio.chmreader.viewmodel.FileListUiState

private fun isConfirmShown(state: MutableState<Boolean>) = state.value
private fun setConfirmShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }
private fun invokeWithFile(onDelete: (ChmFile) -> Unit, file: ChmFile) = onDelete(file)
private fun showConfirm(state: MutableState<Boolean>) = setConfirmShown(state, true)
private fun hideConfirm(state: MutableState<Boolean>) = setConfirmShown(state, false)
/**
 * The confirm flag is cleared before onDelete runs, so the menu is already closed if onDelete
 * throws or removes this file from the list.
 */
private fun hideAndInvoke(onDelete: (ChmFile) -> Unit, file: ChmFile, state: MutableState<Boolean>) { hideConfirm(state); invokeWithFile(onDelete, file) }
@Composable
private fun DeleteText(scheme: AppColorScheme) { Text("删除", color = scheme.error) }

@Composable
private fun DeleteIcon(scheme: AppColorScheme) { Icon(Icons.Default.Delete, null, tint = scheme.error) }
@Composable
private fun FileGridMenu(onDelete: (ChmFile) -> Unit, file: ChmFile, scheme: AppColorScheme, state: MutableState<Boolean>, scope: ColumnScope) {
    // Keyed on onDelete and file, so a new callback or a different file rebuilds the click lambda.
    // The state object is captured when the lambda is built and is not a key.
    val onClick = remember(onDelete, file) { { hideAndInvoke(onDelete, file, state) } }
    // Text and icon both use scheme.error to mark the action as destructive.
    DropdownMenuItem(text = { DeleteText(scheme) }, onClick = onClick, leadingIcon = { DeleteIcon(scheme) }
    )
}

private fun uiStateOf(state: State<FileListUiState>): FileListUiState = state.value

private fun booleanOf(state: State<Boolean>): Boolean = state.value

private fun setSearchText(state: MutableState<String>, text: String) { state.value = text }
