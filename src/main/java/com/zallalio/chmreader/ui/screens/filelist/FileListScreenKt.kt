package com.zallalio.chmreader.ui.screens.filelist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zallalio.chmreader.model.DocumentLibraryLayout
import com.zallalio.chmreader.model.SortOption
import com.zallalio.chmreader.model.SortOrder

// Main overflow menu: each entry closes it and opens the matching submenu.
@Composable
private fun MainMenuItems(
    mainMenuState: MutableState<Boolean>,
    sortMenuState: MutableState<Boolean>,
    layoutMenuState: MutableState<Boolean>
) {
    // The main menu closes before the sort submenu opens, so only one menu is shown at a time.
    DropdownMenuItem(
        text = { Text("排序") },
        leadingIcon = { Icon(Icons.Default.Sort, null) },
        trailingIcon = { Icon(Icons.Default.ChevronRight, null) },
        onClick = {
            mainMenuState.value = false
            sortMenuState.value = true
        }
    )
    DropdownMenuItem(
        text = { Text("视图") },
        leadingIcon = { Icon(Icons.Default.ViewModule, null) },
        trailingIcon = { Icon(Icons.Default.ChevronRight, null) },
        onClick = {
            mainMenuState.value = false
            layoutMenuState.value = true
        }
    )
}

@Composable
private fun SortMenuItems(
    onSortSelected: (SortOption) -> Unit,
    sortMenuState: MutableState<Boolean>,
    currentSortBy: SortOption,
    onSortOrderSelected: (SortOrder) -> Unit,
    currentSortOrder: SortOrder
) {
    // This makes one row per sort field, in enum declaration order. Only the current field gets a
    // check mark, and the other rows leave the icon slot empty.
    SortOption.entries.forEach { option ->
        DropdownMenuItem(
            text = { Text(option.displayName) },
            leadingIcon = {
                if (currentSortBy == option) {
                    Icon(Icons.Default.Check, null)
                }
            },
            onClick = {
                onSortSelected(option)
                sortMenuState.value = false
            }
        )
    }
    // Field and direction are chosen separately. Choosing one calls only its own callback, so the
    // other keeps its current value. Either choice closes the menu.
    HorizontalDivider()
    SortOrder.entries.forEach { order ->
        DropdownMenuItem(
            text = { Text(order.displayName) },
            leadingIcon = {
                if (currentSortOrder == order) {
                    Icon(Icons.Default.Check, null)
                }
            },
            onClick = {
                onSortOrderSelected(order)
                sortMenuState.value = false
            }
        )
    }
}

@Composable
private fun LayoutMenuItems(
    onLayoutChanged: (DocumentLibraryLayout) -> Unit,
    layoutMenuState: MutableState<Boolean>,
    currentDocumentLayout: DocumentLibraryLayout
) {
    // This makes one row per layout, in enum declaration order. The row's label, check mark and
    // click handling come from the layout value.
    DocumentLibraryLayout.entries.forEach { layout ->
        DropdownMenuItem(
            text = { LayoutLabel(layout) },
            leadingIcon = { LayoutCheck(currentDocumentLayout, layout) },
            onClick = { onLayoutClick(onLayoutChanged, layout, layoutMenuState) }
        )
    }
}
