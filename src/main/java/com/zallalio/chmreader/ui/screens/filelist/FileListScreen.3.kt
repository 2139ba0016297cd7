package com.zallalio.chmreader.ui.screens.filelist

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.R
import com.zallalio.chmreader.model.DocumentLibraryLayout
import com.zallalio.chmreader.model.SortOption
import com.zallalio.chmreader.model.SortOrder
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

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
    // Each menu has its own flag. They use remember, not rememberSaveable, so an open menu closes
    // after a configuration change.
    val moreMenuState = remember { mutableStateOf(false) }
    val sortMenuState = remember { mutableStateOf(false) }
    val layoutMenuState = remember { mutableStateOf(false) }

    // Background comes before statusBarsPadding and padding, so the card colour also fills the
    // status bar area and the inner padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.cardBackground)
            .statusBarsPadding()
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm)
    ) {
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

        // The title is centred in the Box on its own, so it stays centred whether or not the
        // upgrade icon is shown.
        Text(
            text = "我的文档",
            modifier = Modifier.align(Alignment.Center),
            color = c.textPrimary,
            style = AppTypography.headline
        )

        // All three dropdown menus sit in this one Box, so each opens anchored to the more-options
        // icon.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            Icon(
                imageVector = Icons.Default.MoreHoriz,
                contentDescription = "更多选项",
                modifier = Modifier
                    .size(22.dp)
                    .clickable { openMoreMenu(moreMenuState) },
                tint = c.iconBlue
            )

            DropdownMenu(
                expanded = isMoreMenuOpen(moreMenuState),
                onDismissRequest = { closeMoreMenu(moreMenuState) }
            ) {
                // The more menu gets the sort and layout flags along with its own, so it can
                // switch which menu is showing.
                moreMenuContent(moreMenuState, sortMenuState, layoutMenuState, this)
            }

            DropdownMenu(
                expanded = isSortMenuOpen(sortMenuState),
                onDismissRequest = { closeSortMenu(sortMenuState) }
            ) {
                sortMenuContent(onSelectSortOption, sortMenuState, sortOption, onSelectSortOrder, sortOrder, this)
            }

            DropdownMenu(
                expanded = isLayoutMenuOpen(layoutMenuState),
                onDismissRequest = { closeLayoutMenu(layoutMenuState) }
            ) {
                layoutMenuContent(onSelectLayout, layoutMenuState, libraryLayout, this)
            }
        }
    }
    // This divider sits outside the Box, so the caller's layout decides where it goes relative to
    // the bar.
    HorizontalDivider(thickness = 0.5.dp, color = c.separator)
}
