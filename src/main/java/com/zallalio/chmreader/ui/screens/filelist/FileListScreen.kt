package com.zallalio.chmreader.ui.screens.filelist

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.model.DocumentCoverStyle
import com.zallalio.chmreader.model.DocumentLibraryLayout
import com.zallalio.chmreader.ui.components.EmptyStateView
import com.zallalio.chmreader.ui.components.LoadingView
import com.zallalio.chmreader.ui.components.SearchBarView
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppLayout
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.viewmodel.FileListViewModel

// The FileListScreen composable lays out the navigation bar, search field, recent and
// all-document sections, the import button and the error and upgrade dialogs.
@Composable
fun FileListScreen(
    onOpenFile: (ChmFile) -> Unit,
    onShowSubscription: () -> Unit,
    model: FileListViewModel = viewModel()
) {
    val c = AppColors.current
    val uiState by model.uiState.collectAsState()
    val isPro by SubscriptionManager.isPro.collectAsState()
    // The raw string is kept in remembered state so a new layout choice recomposes the screen at
    // once, without re-reading preferences. When no value is stored it falls back to the raw value
    // of LIST.
    var docLayoutRaw by remember { mutableStateOf(AppPreferences.getString("documentLibraryLayout") ?: DocumentLibraryLayout.LIST.raw) }
    val layout = DocumentLibraryLayout.fromRaw(docLayoutRaw)
    // This is evaluated again on every recomposition, so the cover style follows isPro as soon as
    // the subscription state changes.
    val coverStyle = DocumentCoverStyle.effectiveStyle(
        AppPreferences.getString("documentCoverStyle"),
        isPro
    )
    // A cancelled picker returns a null uri, which is ignored, so nothing is imported.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) model.importFile(uri) }

    // Recently opened: the 2 files with lastRead, sorted by lastRead desc.
    val recentFiles = uiState.files
        .filter { it.lastRead != null }
        .sortedByDescending { it.lastRead }
        .take(2)

    // The Box stacks its children. The import button and the dialogs are declared after the
    // Column, so they draw over the list.
    Box(modifier = Modifier.fillMaxSize().background(c.background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The layout callback updates local state and persists the raw value together. The
            // choice shows now and is still there after a restart.
            TopNavBar(
                isPro = isPro,
                sortOption = uiState.sortOption,
                sortOrder = uiState.sortOrder,
                documentLayout = layout,
                onShowSubscription = onShowSubscription,
                onSortSelect = model::selectSortOption,
                onOrderSelect = model::selectSortOrder,
                onLayoutSelect = {
                    docLayoutRaw = it.raw
                    AppPreferences.putString("documentLibraryLayout", it.raw)
                }
            )
            // The search bar sits inside this scrolling Column, so it scrolls away with the
            // sections.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                SearchBarView(
                    text = uiState.searchText,
                    onTextChange = model::onSearchTextChange,
                    modifier = Modifier.padding(horizontal = AppLayout.tabPageHorizontalPadding).padding(top = AppSpacing.sm),
                    placeholder = "搜索文档..."
                )
                // Loading is checked first, so the empty state only appears once loading has
                // finished with no files.
                if (uiState.isLoading) {
                    Box(Modifier.fillMaxWidth().padding(top = 180.dp), contentAlignment = Alignment.Center) { LoadingView() }
                } else if (uiState.files.isEmpty()) {
                    // This MIME list repeats the one on the floating button, so a type added to
                    // one launcher must also be added to the other.
                    EmptyStateView(
                        icon = Icons.Default.Search,
                        title = "暂无文件",
                        subtitle = "您可以导入CHM或TXT文件开始阅读",
                        modifier = Modifier.padding(top = AppSpacing.xxxl),
                        buttonLabel = "导入文件",
                        onButtonClick = { launcher.launch(arrayOf("application/octet-stream", "text/plain", "application/x-chm", "application/pdf", "application/epub+zip", "application/x-mobipocket-ebook", "application/vnd.amazon.mobi8-ebook")) }
                    )
                } else {
                    // The recent files are also part of uiState.files, so the same file can show
                    // in both sections.
                    RecentFilesSection(recentFiles = recentFiles, layout = layout, coverStyle = coverStyle, onOpen = onOpenFile, onDelete = model::deleteFile)
                    AllDocumentsSection(allFiles = uiState.files, layout = layout, coverStyle = coverStyle, onOpen = onOpenFile, onDelete = model::deleteFile)
                    // This leaves room so the last rows can scroll clear of the import button,
                    // which floats over the bottom corner.
                    Spacer(modifier = Modifier.height(90.dp))
                }
            }
        }
        // FAB
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = AppLayout.tabPageHorizontalPadding, bottom = AppSpacing.lg)
                .size(AppLayout.fabSize)
                .shadow(8.dp, CircleShape, spotColor = c.primary.copy(alpha = 0.4f))
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(c.primary, c.primaryDark)))
                .clickable { launcher.launch(arrayOf("application/octet-stream", "text/plain", "application/x-chm", "application/pdf", "application/epub+zip", "application/x-mobipocket-ebook", "application/vnd.amazon.mobi8-ebook")) },
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Default.Add, contentDescription = "导入文件", modifier = Modifier.size(25.dp), tint = Color.White) }

        // uiState is a delegated property, so Kotlin cannot smart-cast importError inside the text
        // lambda. The elvis fallback is there only to satisfy the type checker.
        if (uiState.importError != null) {
            AlertDialog(onDismissRequest = model::dismissImportError,
                confirmButton = { TextButton(onClick = model::dismissImportError) { Text("确定", color = AppColors.current.primary) } },
                title = { Text("导入失败", color = AppColors.current.textPrimary) },
                text = { Text(uiState.importError ?: "", color = AppColors.current.textSecondary) })
        }
        // The confirm button closes the alert before it opens the subscription screen.
        if (uiState.showUpgradeAlert) {
            AlertDialog(onDismissRequest = model::dismissUpgradeAlert,
                confirmButton = { TextButton(onClick = { model.dismissUpgradeAlert(); onShowSubscription() }) { Text("查看订阅", color = AppColors.current.accentOrange) } },
                dismissButton = { TextButton(onClick = model::dismissUpgradeAlert) { Text("稍后再说", color = AppColors.current.textSecondary) } },
                title = { Text("Pro版体验", color = AppColors.current.textPrimary) },
                text = { Text("升级Pro版，享受所有Pro功能", color = AppColors.current.textSecondary) }
            )
        }
    }
}
