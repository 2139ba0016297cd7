/*
 * Builds the document library screen: it collects the view model's UI state and the subscription
 * flag, reads the layout and cover-style preferences, and passes the file lists down to section,
 * card and row composables. Data flows down as plain values, and user actions flow back up as
 * callbacks to FileListViewModel methods such as addFile, deleteFile, selectSortOption and
 * selectSortOrder. The chosen library layout is held in a remembered string state and written to
 * AppPreferences on each change, so both the current screen and later launches see it. The top bar
 * keeps three separate menu flags; the main menu closes itself and opens either the sort or the
 * layout submenu. The helper functions and the FileListScreenComposables object repeat pieces of
 * the same dialog, menu and label logic as small standalone functions and lambdas.
 */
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
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zallalio.chmreader.viewmodel.FileListUiState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.zallalio.chmreader.R
import com.zallalio.chmreader.model.SortOption
import com.zallalio.chmreader.model.SortOrder
import com.zallalio.chmreader.ui.theme.AppTypography
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Check
import com.zallalio.chmreader.ui.components.RowDivider
import com.zallalio.chmreader.ui.components.SectionHeader
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.text.style.TextOverflow
import com.zallalio.chmreader.model.DocumentFileType
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Delete
import com.zallalio.chmreader.ui.theme.AppColorScheme
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.zallalio.chmreader.ui.components.DocumentCoverImageView
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.SwapVert

// The FileListScreen composable lays out the navigation bar, search field, recent and
// all-document sections, the import button and the error and upgrade dialogs.
@Composable
fun FileListScreen(
    onOpenFile: (ChmFile) -> Unit,
    onShowSubscription: () -> Unit,
    model: FileListViewModel = viewModel()
) {
    val c = AppColors.current
    // collectAsState turns the view model's state stream into Compose state, so any new emission
    // recomposes everything below that reads uiState.
    val uiState by model.uiState.collectAsState()
    // isPro controls whether the upgrade icon is shown and is passed to effectiveStyle to pick the
    // cover style.
    val isPro by SubscriptionManager.isPro.collectAsState()
    // The preference is read only once, when this state is first remembered; a missing key falls
    // back to LIST.raw. The state holds the raw string so it can be written back to AppPreferences
    // unchanged.
    var docLayoutRaw by remember { mutableStateOf(AppPreferences.getString("documentLibraryLayout") ?: DocumentLibraryLayout.LIST.raw) }
    val layout = DocumentLibraryLayout.fromRaw(docLayoutRaw)
    // Unlike the layout, this preference is not remembered, so it is read again on every
    // recomposition, and a change in isPro re-derives the style.
    val coverStyle = DocumentCoverStyle.effectiveStyle(
        AppPreferences.getString("documentCoverStyle"),
        isPro
    )
    // OpenDocument shows the system picker for the given MIME types; a cancelled pick returns
    // null, which is ignored, so addFile only ever receives a real Uri.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) model.addFile(uri) }

    // Recently opened: the 2 files with lastRead, sorted by lastRead desc.
    val recentFiles = uiState.files
        .filter { it.lastRead != null }
        .sortedByDescending { it.lastRead }
        .take(2)

    // The outer Box lets the floating import button and both dialogs draw on top of the scrolling
    // content.
    Box(modifier = Modifier.fillMaxSize().background(c.background)) {
        // The nav bar sits outside the scrolling column, so it stays fixed while the document
        // sections scroll beneath it.
        Column(modifier = Modifier.fillMaxSize()) {
            // The layout callback updates the local state, which recomposes with the new layout at
            // once, and also persists the choice for the next launch.
            TopNavBar(
                isPro = isPro,
                sortOption = uiState.sortOption,
                sortOrder = uiState.sortOrder,
                libraryLayout = layout,
                onShowSubscription = onShowSubscription,
                onSelectSortOption = model::selectSortOption,
                onSelectSortOrder = model::selectSortOrder,
                onSelectLayout = {
                    docLayoutRaw = it.raw
                    AppPreferences.putString("documentLibraryLayout", it.raw)
                }
            )
            // Both sections are plain Columns inside one scrolling Column, so every row and grid
            // cell is composed at once rather than lazily.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The field is controlled: it shows uiState.searchText and sends every edit to the
                // view model, so typing only takes effect once the view model publishes new state.
                SearchBarView(
                    text = uiState.searchText,
                    onTextChange = model::onSearchTextChange,
                    modifier = Modifier.padding(horizontal = AppLayout.tabPageHorizontalPadding).padding(top = AppSpacing.sm),
                    placeholder = "搜索文档..."
                )
                // Loading is checked first, so an empty list during loading shows the spinner
                // rather than the import prompt.
                if (uiState.isLoading) {
                    Box(Modifier.fillMaxWidth().padding(top = 180.dp), contentAlignment = Alignment.Center) { LoadingView() }
                } else if (uiState.files.isEmpty()) {
                    // The button launches the picker with the same MIME list as the floating
                    // button below.
                    EmptyStateView(
                        icon = Icons.Default.Search,
                        title = "暂无文件",
                        message = "您可以导入CHM或TXT文件开始阅读",
                        modifier = Modifier.padding(top = AppSpacing.xxxl),
                        buttonTitle = "导入文件",
                        buttonAction = { launcher.launch(arrayOf("application/octet-stream", "text/plain", "application/x-chm", "application/pdf", "application/epub+zip", "application/x-mobipocket-ebook", "application/vnd.amazon.mobi8-ebook")) }
                    )
                } else {
                    // recentFiles is taken from the same uiState.files, so a recently read file
                    // also appears again in the all-documents section.
                    RecentFilesSection(files = recentFiles, layout = layout, coverStyle = coverStyle, onOpenFile = onOpenFile, onDeleteFile = model::deleteFile)
                    AllDocumentsSection(allFiles = uiState.files, layout = layout, coverStyle = coverStyle, onOpen = onOpenFile, onDelete = model::deleteFile)
                    // The 90dp spacer leaves room at the bottom so the last rows can scroll up
                    // past the floating import button that overlays the bottom-end corner.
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

        // The dialog stays on screen for as long as importError is non-null; both dismissal paths
        // go through dismissImportError.
        if (uiState.importError != null) {
            // The elvis operator inside the text is needed because uiState is a delegated
            // property, so the earlier null check does not smart-cast importError to String.
            AlertDialog(onDismissRequest = model::dismissImportError,
                confirmButton = { TextButton(onClick = model::dismissImportError) { Text("确定", color = AppColors.current.primary) } },
                title = { Text("导入失败", color = AppColors.current.textPrimary) },
                text = { Text(uiState.importError ?: "", color = AppColors.current.textSecondary) })
        }
        // The confirm button dismisses the alert first and then navigates to the subscription
        // screen; the dismiss button only closes the alert.
        if (uiState.showUpgradeAlert) {
            AlertDialog(onDismissRequest = model::dismissUpgradeAlert,
                confirmButton = { TextButton(onClick = { model.dismissUpgradeAlert(); onShowSubscription() }) { Text("查看订阅", color = AppColors.current.warning) } },
                dismissButton = { TextButton(onClick = model::dismissUpgradeAlert) { Text("稍后再说", color = AppColors.current.textSecondary) } },
                title = { Text("Pro版体验", color = AppColors.current.textPrimary) },
                text = { Text("升级Pro版，享受所有Pro功能", color = AppColors.current.textSecondary) }
            )
        }
    }
}

// -- File-level helper functions --

private fun readString(state: MutableState<String>): String = state.value

/**
 * Same null filter as the launcher callback in FileListScreen: a null Uri from a cancelled pick
 * adds nothing.
 */
internal fun addFileIfPresent(model: FileListViewModel, uri: Uri?) {
    if (uri != null) model.addFile(uri)
}

private fun openDocumentPicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    launcher.launch(arrayOf("*/*"))
}

/**
 * Repeats the two steps of the onSelectLayout lambda: writing the MutableState recomposes its
 * readers, and the preference write persists the choice.
 */
internal fun onLayoutSelected(state: MutableState<String>, layout: DocumentLibraryLayout) {
    state.value = layout.raw
    AppPreferences.putString("documentLibraryLayout", layout.raw)
}

internal fun onAddFileClick(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    openDocumentPicker(launcher)
}

internal fun onAddFileFromUpgrade(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    openDocumentPicker(launcher)
}

/**
 * The alert is dismissed before the callback runs, so the upgrade dialog is already closed when
 * the caller navigates away.
 */
internal fun onUpgradeConfirmed(model: FileListViewModel, onFirstTimeUpgrade: () -> Unit) {
    model.dismissUpgradeAlert()
    onFirstTimeUpgrade()
}

// -- Error text --

@Composable
internal fun ImportErrorText(state: State<FileListUiState>) {
    // Reading state.value inside a composable subscribes this function, so it recomposes whenever
    // the UI state changes.
    val importError = uiStateOf(state).importError
    // Falls back to a fixed text when importError is null, so the Text never receives null.
    Text(text = importError ?: "未知错误")
}

// -- Buttons --

@Composable
internal fun ImportErrorConfirmButton(model: FileListViewModel) {
    // remember keyed on model returns the same function reference across recompositions while the
    // model instance stays the same.
    val onClick = remember(model) {
        model::dismissImportError
    }
    TextButton(onClick = onClick) {
        // The label lambda has a RowScope receiver, so it is invoked with the TextButton content
        // scope as this.
        FileListScreenComposables.confirmButtonLabel(this)
    }
}

/**
 * Confirm button of the upgrade alert; its click dismisses the alert and then runs
 * onFirstTimeUpgrade through onUpgradeConfirmed.
 */
@Composable
internal fun UpgradeButton(model: FileListViewModel, onFirstTimeUpgrade: () -> Unit) {
    // Keyed on both inputs, so a new callback or model produces a fresh lambda instead of calling
    // a stale one.
    val onClick = remember(model, onFirstTimeUpgrade) {
        { onUpgradeConfirmed(model, onFirstTimeUpgrade) }
    }
    TextButton(onClick = onClick) {
        FileListScreenComposables.upgradeButtonLabel(this)
    }
}

/**
 * Cancel button of the upgrade alert; it only dismisses the alert and has no navigation side
 * effect.
 */
@Composable
internal fun UpgradeCancelButton(model: FileListViewModel) {
    val onClick = remember(model) {
        model::dismissUpgradeAlert
    }
    TextButton(onClick = onClick) {
        FileListScreenComposables.cancelButtonLabel(this)
    }
}

// Top bar of the file list: upgrade icon, title, more-options icon and the
// more, sort and layout dropdown menus.
@Composable
private fun TopNavBar(
    isPro: Boolean,
    sortOption: SortOption,
    sortOrder: SortOrder,
    libraryLayout: DocumentLibraryLayout,
    onShowSubscription: () -> Unit,
    onSelectSortOption: (SortOption) -> Unit,
    onSelectSortOrder: (SortOrder) -> Unit,
    onSelectLayout: (DocumentLibraryLayout) -> Unit
) {
    val c = AppColors.current
    // Each of the three flags drives one DropdownMenu below; menu items switch between them by
    // writing these states.
    val moreMenuState = remember { mutableStateOf(false) }
    val sortMenuState = remember { mutableStateOf(false) }
    val layoutMenuState = remember { mutableStateOf(false) }

    // Children of a Box are aligned independently, so the title stays centred on the full width
    // whether or not the upgrade icon is present.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.cardBackground)
            .statusBarsPadding()
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm)
    ) {
        // The upgrade icon is composed only for non-Pro users; for Pro users that corner is simply
        // empty.
        if (!isPro) {
            Image(
                painter = painterResource(id = R.drawable.vip),
                contentDescription = "升级专业版",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(25.dp)
                    .clickable(onClick = onShowSubscription),
                contentScale = ContentScale.Fit
            )
        }

        Text(
            text = "我的文档",
            modifier = Modifier.align(Alignment.Center),
            color = c.textPrimary,
            style = AppTypography.headline
        )

        // All three menus are anchored to this inner Box, so each one drops down beside the
        // more-options icon.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            Icon(
                imageVector = Icons.Default.MoreHoriz,
                contentDescription = "更多选项",
                modifier = Modifier
                    .size(22.dp)
                    .clickable { expandMenu(moreMenuState) },
                tint = c.iconBlue
            )

            // The main menu opens only on a click on the more icon and closes on outside taps via
            // collapseMenu.
            DropdownMenu(
                expanded = isMenuExpanded(moreMenuState),
                onDismissRequest = { collapseMenu(moreMenuState) }
            ) {
                // All three flags are passed in so that a main-menu item can close this menu and
                // open its submenu in the same click.
                MainMenuItems(moreMenuState, sortMenuState, layoutMenuState)
            }

            DropdownMenu(
                expanded = isMenuExpanded(sortMenuState),
                onDismissRequest = { collapseMenu(sortMenuState) }
            ) {
                // The current sort field and order are passed in so the submenu can mark them with
                // a check icon.
                SortMenuItems(onSelectSortOption, sortMenuState, sortOption, onSelectSortOrder, sortOrder)
            }

            DropdownMenu(
                expanded = isMenuExpanded(layoutMenuState),
                onDismissRequest = { collapseMenu(layoutMenuState) }
            ) {
                // The current layout is passed in so LayoutMenuItems can check the active entry.
                LayoutMenuItems(onSelectLayout, layoutMenuState, libraryLayout)
            }
        }
    }
    // The divider is emitted after the Box, so in the caller's Column it lies below the
    // status-bar-padded bar.
    HorizontalDivider(thickness = 0.5.dp, color = c.separator)
}

// The recent files section: an empty-history card, or the files as a list or grid card.
@Composable
private fun RecentFilesSection(
    files: List<ChmFile>,
    layout: DocumentLibraryLayout,
    coverStyle: DocumentCoverStyle,
    onOpenFile: (ChmFile) -> Unit,
    onDeleteFile: (ChmFile) -> Unit,
) {
    Column {
        SectionHeader("最近浏览")
        // Only the recent list is tested here; the empty-history card shows when no file has a
        // lastRead value.
        if (files.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppLayout.tabPageHorizontalPadding)
                    .shadow(2.dp, RoundedCornerShape(AppCornerRadius.medium))
                    .clip(RoundedCornerShape(AppCornerRadius.medium))
                    .background(AppColors.current.cardBackground)
                    .padding(vertical = AppSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Default.AccessTime,
                    contentDescription = null,
                    modifier = Modifier.size(25.dp),
                    tint = AppColors.current.iconGray,
                )
                Text(
                    text = "暂无阅读记录",
                    color = AppColors.current.textSecondary,
                    style = AppTypography.subheadline,
                )
            }
        } else {
            // Any layout value other than LIST falls through to the grid card.
            if (layout == DocumentLibraryLayout.LIST) {
                // The recent section's rows use the last-read time as their second line.
                FileListCard(
                    files,
                    { "上次阅读: ${it.formattedLastRead}" },
                    onOpenFile,
                    onDeleteFile,
                )
            } else {
                FileGridCard(files, coverStyle, onOpenFile, onDeleteFile)
            }
        }
    }
}


@Composable
private fun AllDocumentsSection(
    allFiles: List<ChmFile>,
    layout: DocumentLibraryLayout,
    coverStyle: DocumentCoverStyle,
    onOpen: (ChmFile) -> Unit,
    onDelete: (ChmFile) -> Unit,
) {
    Column {
        SectionHeader("全部文档")
        // Same rule as the recent section: only LIST gives rows, and every other layout gives the
        // three-column grid.
        if (layout == DocumentLibraryLayout.LIST) {
            // In the all-documents section the second line joins the file size and last-read time
            // with a middle dot.
            FileListCard(allFiles, { "${it.formattedSize} · ${it.formattedLastRead}" }, onOpen, onDelete)
        } else {
            FileGridCard(allFiles, coverStyle, onOpen, onDelete)
        }
    }
}

// One card of file rows, separated by dividers; titleOf gives each row's second line.
@Composable
private fun FileListCard(
    list: List<ChmFile>,
    titleOf: (ChmFile) -> String,
    onOpenFile: (ChmFile) -> Unit,
    onDeleteFile: (ChmFile) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppLayout.tabPageHorizontalPadding)
            .shadow(2.dp, RoundedCornerShape(AppCornerRadius.medium))
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(AppColors.current.cardBackground)
    ) {
        // A divider goes before every row except the first, so n rows get n-1 dividers. Its indent
        // adds the row padding md, the icon container width and the spacing sm, so each line
        // starts under the text column.
        list.forEachIndexed { index, file ->
            if (index > 0) RowDivider(startIndent = AppSpacing.md + AppLayout.fileListIconContainerSize + AppSpacing.sm)
            // Each row gets its own closures capturing file, so the callbacks receive the row's
            // file, not a shared index.
            FileRow(file, titleOf(file), onClick = { onOpenFile(file) }, onDelete = { onDeleteFile(file) })
        }
    }
}

@Composable
private fun topNavBarLabel(layout: DocumentLibraryLayout) {
    // Shows the enum's displayName as the menu entry text.
    Text(layout.displayName)
}

@Composable
private fun topNavBarCheckmark(candidate: DocumentLibraryLayout, current: DocumentLibraryLayout) {
    // The check icon is composed only for the active layout, so other entries get an empty leading
    // slot.
    if (candidate == current) {
        Icon(imageVector = Icons.Default.Check, contentDescription = null)
    }
}

private fun topNavBarSelect(
    layout: DocumentLibraryLayout,
    onLayoutChange: (DocumentLibraryLayout) -> Unit,
    isExpanded: MutableState<Boolean>,
) {
    // The change callback runs before the menu is closed; both happen within the same click.
    onLayoutChange(layout)
    setMenuExpanded(isExpanded, false)
}

// ── 文件行 ────────────────────────────────

@Composable
private fun FileRow(
    file: ChmFile,
    subtitle: String,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    val scheme = AppColors.current
    // Each FileRow remembers its own menu flag, so long-pressing one row opens only that row's
    // menu.
    var isMenuOpen by remember { mutableStateOf(false) }
    // TXT 文件用灰色图标，其他文件用蓝色图标
    val iconColor = if (file.fileType == DocumentFileType.TXT) scheme.iconGray else scheme.iconBlue
    // Box 包裹 Row 与 DropdownMenu，长按弹出菜单
    Box(contentAlignment = Alignment.TopStart) {
        // A tap opens the file, and a long press only sets isMenuOpen; defaultMinSize keeps short
        // rows at the standard list height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = { isMenuOpen = true })
                .defaultMinSize(minHeight = AppLayout.fileListRowHeight)
                .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 文件图标容器
            Box(
                modifier = Modifier
                    .size(AppLayout.fileListIconContainerSize)
                    .clip(RoundedCornerShape(AppCornerRadius.small))
                    .background(iconColor.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // The glyph is the same for all file types; only the tint chosen above differs.
                Icon(
                    Icons.Default.Description, null,
                    modifier = Modifier.size(16.dp),
                    tint = iconColor
                )
            }

            // weight(1f) gives the text column all width left after the icon and arrow, which
            // keeps the arrow at the end and lets long names ellipsize.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // File names are limited to one line and end in an ellipsis when too long.
                Text(
                    file.name,
                    style = AppTypography.body,
                    color = scheme.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The subtitle is limited to one line without an overflow setting, so longer text
                // is cut off at the edge.
                Text(
                    subtitle,
                    style = AppTypography.caption1,
                    color = scheme.textSecondary,
                    maxLines = 1
                )
            }

            // 右箭头
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                modifier = Modifier.size(14.dp),
                tint = scheme.iconGray
            )
        }

        // The menu shares the Box with the row, so it is anchored to the row's top-start corner.
        DropdownMenu(
            expanded = isMenuOpen,
            onDismissRequest = { isMenuOpen = false }
        ) {
            // The menu is closed before onDelete runs, so it is not left open over a row that is
            // being removed.
            DropdownMenuItem(
                text = { Text("删除", color = scheme.textPrimary) },
                onClick = {
                    isMenuOpen = false
                    onDelete()
                }
            )
        }
    }
}

// Helpers that build the delete entry of a file row's dropdown menu
// and toggle the menu's open state.

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Every open and close of these menus goes through this single write, which recomposes whatever
 * reads the state.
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

/**
 * Builds a delete entry with the error colour; the click lambda is remembered only by onDelete, so
 * the state passed on the first composition is the one it keeps using.
 */
@Composable
private fun ColumnScope.deleteMenuItem(
    onDelete: () -> Unit,
    scheme: AppColorScheme,
    state: MutableState<Boolean>
) {
    // Label and icon both take the scheme's error colour, so the entry stands out as destructive.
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
    Icon(Icons.Default.Delete, contentDescription = null, tint = scheme.error)
}

// Closes the menu before running the delete action.
private fun confirmDelete(onDelete: () -> Unit, state: MutableState<Boolean>) {
    collapseMenu(state)
    onDelete()
}

// Lays out the documents in rows of three cards, each with a cover,
// a title and a dropdown menu opened by a long press.
@Composable
private fun FileGridCard(
    files: List<ChmFile>,
    coverStyle: DocumentCoverStyle,
    onOpenFile: (ChmFile) -> Unit,
    onDeleteFile: (ChmFile) -> Unit,
) {
    // The scheme is read once and passed down to each cell's title and menu.
    val scheme = AppColors.current
    // Example: 7 files split by chunked(3) into rows of 3, 3 and 1, and the last row gets 3 - 1 =
    // 2 spacers.
    val perRow = 3

    // 网格卡片使用阴影而非边框。
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppLayout.tabPageHorizontalPadding)
            .shadow(
                elevation = 2.dp,
                shape = RoundedCornerShape(AppCornerRadius.medium),
            )
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(scheme.cardBackground)
            .padding(AppSpacing.md),
    ) {
        // chunked never yields an empty chunk, so each Row holds between one and perRow cells.
        files.chunked(perRow).forEach { rowFiles ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Compose keys the remembered menu state by position in this loop, not by file, so
                // after a reorder or delete a slot keeps its previous flag.
                rowFiles.forEach { file ->
                    val menuState = remember { mutableStateOf(false) }
                    // The delegated var and menuState refer to the same state object: the lambdas
                    // write through the var, while FileGridMenu gets the object itself.
                    var menuExpanded by menuState
                    // Every cell and every filler spacer takes weight 1f, so all columns have the
                    // same width even in a short last row.
                    Box(modifier = Modifier.weight(1f)) {
                        // These lambdas need no keys because they only touch this slot's
                        // menuState, which stays the same object for the slot.
                        val onMoreClick = remember { { menuExpanded = true } }
                        val onHideMenu = remember { { menuExpanded = false } }
                        // Keyed on file and onOpenFile, so a different file landing in this slot
                        // gets a new click lambda.
                        val onFileClick = remember(file, onOpenFile) {
                            { onOpenFile(file) }
                        }

                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = onFileClick,
                                    onLongClick = onMoreClick,
                                ),
                            verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Every cell shows the same cover, the image resource of the effective
                            // cover style, whatever the file.
                            DocumentCoverImageView(
                                painter = painterResource(id = coverStyle.imageRes),
                            )
                            // The minimum height keeps one-line and two-line titles the same
                            // height, so covers in a row stay aligned.
                            Text(
                                text = file.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .defaultMinSize(minHeight = AppLayout.documentGridCoverTitleHeight),
                                color = scheme.textPrimary,
                                style = AppTypography.footnote,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }

                        // The grid menu is anchored to the cell's Box and closes on outside taps
                        // through onHideMenu.
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = onHideMenu,
                        ) {
                            // The DropdownMenu content scope is passed as the ColumnScope
                            // argument.
                            FileGridMenu(onDeleteFile, file, scheme, menuState, this)
                        }
                    }
                }

                // 填充剩余空格，保持列宽一致（最后一行不足 perRow 个时）
                repeat(perRow - rowFiles.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

// Main overflow menu: each entry closes it and opens the matching submenu.
@Composable
private fun MainMenuItems(
    mainMenuState: MutableState<Boolean>,
    sortMenuState: MutableState<Boolean>,
    layoutMenuState: MutableState<Boolean>
) {
    // Both writes happen in one click handler, so the main menu closes and the sort submenu opens
    // in the same frame.
    DropdownMenuItem(
        text = { Text("排序") },
        leadingIcon = { Icon(Icons.Default.Sort, null) },
        trailingIcon = { Icon(Icons.Default.ChevronRight, null) },
        onClick = {
            mainMenuState.value = false
            sortMenuState.value = true
        }
    )
    // Works like the sort entry but opens the layout submenu.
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
    // One entry per SortOption constant; only the current field gets the check icon.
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
    // The divider separates the sort field entries above from the sort direction entries below.
    HorizontalDivider()
    // One entry per SortOrder constant; a choice reports the order and closes the submenu like the
    // field entries do.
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
    // One entry per DocumentLibraryLayout constant, built from the topNavBar label, checkmark and
    // select helpers.
    DocumentLibraryLayout.entries.forEach { layout ->
        DropdownMenuItem(
            text = { topNavBarLabel(layout) },
            leadingIcon = { topNavBarCheckmark(layout, currentDocumentLayout) },
            onClick = { topNavBarSelect(layout, onLayoutChanged, layoutMenuState) }
        )
    }
}

/**
 * Small wrappers that read and write a Boolean state used to show or hide a delete confirmation.
 */
private fun isConfirmShown(state: MutableState<Boolean>) = state.value
private fun setConfirmShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }
private fun invokeWithFile(onDelete: (ChmFile) -> Unit, file: ChmFile) = onDelete(file)
private fun showConfirm(state: MutableState<Boolean>) = setConfirmShown(state, true)
private fun hideConfirm(state: MutableState<Boolean>) = setConfirmShown(state, false)
/**
 * The flag is cleared before onDelete runs with the file, the same order confirmDelete uses.
 */
private fun hideAndInvoke(onDelete: (ChmFile) -> Unit, file: ChmFile, state: MutableState<Boolean>) { hideConfirm(state); invokeWithFile(onDelete, file) }
@Composable
private fun DeleteText(scheme: AppColorScheme) { Text("删除", color = scheme.error) }

@Composable
private fun DeleteIcon(scheme: AppColorScheme) { Icon(Icons.Default.Delete, null, tint = scheme.error) }
/**
 * Builds the single delete entry of a grid cell's menu, with the error-coloured text and icon.
 */
@Composable
private fun FileGridMenu(onDelete: (ChmFile) -> Unit, file: ChmFile, scheme: AppColorScheme, state: MutableState<Boolean>, scope: ColumnScope) {
    // Keyed on onDelete and file, so the lambda is rebuilt when the slot shows a different file;
    // state is captured as passed on that composition.
    val onClick = remember(onDelete, file) { { hideAndInvoke(onDelete, file, state) } }
    DropdownMenuItem(text = { DeleteText(scheme) }, onClick = onClick, leadingIcon = { DeleteIcon(scheme) }
    )
}

/**
 * Unwraps a State without subscribing by itself; the subscription comes from the composable that
 * calls it.
 */
private fun uiStateOf(state: State<FileListUiState>): FileListUiState = state.value

/**
 * Plain reads of a State's current value.
 */
private fun booleanOf(state: State<Boolean>): Boolean = state.value

/**
 * Writes new text into the given state, which recomposes anything reading it.
 */
private fun setSearchText(state: MutableState<String>, text: String) { state.value = text }

// Composable UI components
internal object FileListScreenComposables {

    /**
     * The values are stored composable lambdas, so callers invoke them inside their own
     * composition.
     */
    val importErrorText: @Composable () -> Unit = {
        Text("导入失败")
    }

    /**
     * The RowScope receiver matches the TextButton content lambda, so this can be called with that
     * scope as this.
     */
    val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text("确定")
    }

    val importLimitReachedText: @Composable () -> Unit = {
        Text("导入次数已用完")
    }

    /**
     * The embedded newline splits the message into two lines.
     */
    val freeLimitText: @Composable () -> Unit = {
        Text("免费版用户只能导入3个文档\n升级专业版解锁无限导入")
    }

    /**
     * Same RowScope receiver as confirmButtonLabel, used as the TextButton content of
     * UpgradeButton.
     */
    val upgradeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("升级专业版")
    }

    /**
     * Used as the TextButton content of UpgradeCancelButton.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val sortText: @Composable () -> Unit = {
        Text("排序")
    }

    /**
     * A plain icon lambda with no receiver, unlike the button labels above.
     */
    val sortIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SwapVert, contentDescription = null)
    }

    val chevronRightIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }

    val showText: @Composable () -> Unit = {
        Text("显示")
    }

    val gridIcon: @Composable () -> Unit = {
        Icon(Icons.Default.GridView, contentDescription = null)
    }

    /**
     * Builds the same icon as chevronRightIcon.
     */
    val chevronRightIconSecond: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}
