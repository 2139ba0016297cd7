package com.zallalio.chmreader.ui.screens.filelist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zallalio.chmreader.ui.theme.AppColorScheme

// Helpers that build the delete entry of a file row's dropdown menu
// and toggle the menu's open state.

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the value recomposes every reader of this state.
 */
private fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun expandMenu(state: MutableState<Boolean>) {
    setMenuExpanded(state, true)
}

private fun collapseMenu(state: MutableState<Boolean>) {
    setMenuExpanded(state, false)
}

@Composable
private fun ColumnScope.deleteMenuItem(
    onDelete: () -> Unit,
    scheme: AppColorScheme,
    state: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { deleteLabel(scheme) },
        onClick = remember(onDelete) { { confirmDelete(onDelete, state) } },
        leadingIcon = { deleteIcon(scheme) }
    )
}

@Composable
private fun deleteLabel(scheme: AppColorScheme) {
    Text("删除", color = scheme.error)
}

@Composable
private fun deleteIcon(scheme: AppColorScheme) {
    // A null description leaves the icon out of accessibility, so the label text alone names the
    // action.
    Icon(Icons.Default.Delete, contentDescription = null, tint = scheme.error)
}

// Closes the menu before running the delete action.
private fun confirmDelete(onDelete: () -> Unit, state: MutableState<Boolean>) {
    collapseMenu(state)
    // The menu state is already false here, so the menu stays closed even if onDelete throws.
    onDelete()
}
