package com.zallalio.chmreader.ui.screens.filelist

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.model.DocumentLibraryLayout
import com.zallalio.chmreader.viewmodel.FileListUiState
import com.zallalio.chmreader.viewmodel.FileListViewModel

// -- File-level helper functions --

private fun readString(state: MutableState<String>): String = state.value

/**
 * A null uri adds nothing.
 */
internal fun addFileIfPresent(model: FileListViewModel, uri: Uri?) {
    if (uri != null) model.addFile(uri)
}

private fun openDocumentPicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    launcher.launch(arrayOf("*/*"))
}

/**
 * The in-memory state is updated first for the UI, then the same raw value is persisted under
 * "documentLibraryLayout".
 */
internal fun onLayoutSelected(state: MutableState<String>, layout: DocumentLibraryLayout) {
    writeString(state, layout.raw)
    AppPreferences.putString("documentLibraryLayout", layout.raw)
}

internal fun onAddFileClick(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    openDocumentPicker(launcher)
}

internal fun onAddFileFromUpgrade(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    openDocumentPicker(launcher)
}

/**
 * The alert is dismissed before onFirstTimeUpgrade runs.
 */
internal fun onUpgradeConfirmed(model: FileListViewModel, onFirstTimeUpgrade: () -> Unit) {
    model.dismissUpgradeAlert()
    onFirstTimeUpgrade()
}

// -- Error text --

@Composable
internal fun ImportErrorText(state: State<FileListUiState>) {
    val importError = readUiState(state).importError
    // A fallback text is shown when importError is null.
    Text(text = importError ?: "未知错误")
}

// -- Buttons --

@Composable
internal fun ImportButton(model: FileListViewModel) {
    val onClick = remember(model) {
        model::dismissImportError
    }
    TextButton(onClick = onClick) {
        ImportButtonLabel()
    }
}

@Composable
internal fun UpgradeButton(model: FileListViewModel, onFirstTimeUpgrade: () -> Unit) {
    // Keyed on both arguments, so the lambda is rebuilt if either changes.
    val onClick = remember(model, onFirstTimeUpgrade) {
        { onUpgradeConfirmed(model, onFirstTimeUpgrade) }
    }
    TextButton(onClick = onClick) {
        UpgradeButtonLabel()
    }
}

@Composable
internal fun ClearButton(model: FileListViewModel) {
    val onClick = remember(model) {
        // Dismisses without calling onFirstTimeUpgrade.
        model::dismissUpgradeAlert
    }
    TextButton(onClick = onClick) {
        ClearButtonLabel()
    }
}
