package com.zallalio.chmreader.ui.screens.filelist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.model.DocumentCoverStyle
import com.zallalio.chmreader.model.DocumentLibraryLayout
import com.zallalio.chmreader.ui.components.SectionHeader
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppLayout
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

// This part of the file holds the top navigation bar's label, checkmark and select
// helpers, and the recent files section. It uses these members declared in other parts:
//   private fun setTopNavExpanded(state: MutableState<Boolean>, z: Boolean)
//   @Composable private fun FileListCard(list: List<ChmFile>, titleOf: (ChmFile) -> String, onOpenFile: (ChmFile) -> Unit, onDeleteFile: (ChmFile) -> Unit)
//   @Composable private fun FileGridCard(list: List<ChmFile>, style: DocumentCoverStyle, onOpenFile: (ChmFile) -> Unit, onDeleteFile: (ChmFile) -> Unit)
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
        // An empty history shows this placeholder card instead of an empty list or grid card.
        if (files.isEmpty()) {
            // Modifier order matters: the horizontal padding comes before the background and so
            // stays outside the card, while the vertical padding comes after it and sits inside
            // the card.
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
                // The icon has no content description because the text below it states the empty
                // state.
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
            // Only LIST gets the list card; every other layout value, including any added later,
            // falls through to the grid card.
            if (layout == DocumentLibraryLayout.LIST) {
                // In list mode each row's secondary line shows when the file was last read.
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
private fun topNavBarLabel(layout: DocumentLibraryLayout) {
    Text(layout.displayName)
}

@Composable
private fun topNavBarCheckmark(candidate: DocumentLibraryLayout, current: DocumentLibraryLayout) {
    // Non-selected layouts emit nothing here, so exactly one menu entry shows a checkmark.
    if (candidate == current) {
        Icon(imageVector = Icons.Default.Check, contentDescription = null)
    }
}

private fun topNavBarSelect(
    layout: DocumentLibraryLayout,
    onLayoutChange: (DocumentLibraryLayout) -> Unit,
    isExpanded: MutableState<Boolean>,
) {
    onLayoutChange(layout)
    // Runs after the layout callback, so the menu closes only once the choice has been handed on.
    setTopNavExpanded(isExpanded, false)
}
