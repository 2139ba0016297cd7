/*
 * Shows the user's favorited documents as a scrollable list of cards, driven entirely by the state
 * that FavoritesViewModel exposes. The screen subscribes to that state, asks the view model to
 * load favorites when it first enters composition, and then picks one of three views: a loading
 * indicator, an empty state, or a count header followed by one card per file. Tapping a card sends
 * the file to onOpenFile. A long press opens a per-card menu whose only action removes the file
 * through viewModel.removeFavorite, and the refreshed state then redraws the list.
 */
package com.zallalio.chmreader.ui.screens.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkRemove
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.ui.components.EmptyStateView
import com.zallalio.chmreader.ui.components.LoadingView
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppLayout
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.FavoritesViewModel

/**
 * The caller supplies the navigation callbacks. The viewModel() default gets or creates an
 * instance scoped to the nearest ViewModelStoreOwner, so a caller can pass its own instance
 * instead.
 */
@Composable
fun FavoritesScreen(
    onOpenFile: (ChmFile) -> Unit,
    onSwitchToFilesTab: () -> Unit,
    viewModel: FavoritesViewModel = viewModel()
) {
    val c = AppColors.current
    // collectAsState subscribes to uiState, so each new emission triggers a recomposition that
    // reads the latest value through the delegate.
    val state by viewModel.uiState.collectAsState()
    // The Unit key never changes, so loading runs once each time this screen enters composition
    // rather than on every recomposition. If the screen leaves and re-enters composition,
    // favorites are reloaded.
    LaunchedEffect(Unit) { viewModel.loadFavorites() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
    ) {
        // ── 导航标题栏 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.cardBackground)
                .statusBarsPadding()
                .padding(vertical = AppSpacing.sm),
            contentAlignment = Alignment.Center
        ) {
            Text("我的收藏", style = AppTypography.headline, color = c.textPrimary)
        }

        HorizontalDivider(thickness = 0.5.dp, color = c.separator)

        // Because this is a verticalScroll Column, every card is composed at once whether or not
        // it is visible, so work grows with the number of favorites.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // Branch order matters: isLoading is checked first, so the spinner shows even when
            // favorites still holds earlier data. The empty state appears only once loading is
            // false and the list is empty.
            when {
                state.isLoading -> {
                    // The 180dp top padding pushes the spinner down toward the middle of the page
                    // instead of leaving it under the title bar.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 180.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        LoadingView()
                    }
                }
                // The empty state's button calls onSwitchToFilesTab, giving the user a way out
                // when there is nothing to show.
                state.favorites.isEmpty() -> {
                    EmptyStateView(
                        icon = Icons.Default.BookmarkRemove,
                        title = "暂无收藏",
                        message = "您收藏的文档将会显示在这里",
                        modifier = Modifier.padding(top = AppSpacing.xxxl),
                        buttonTitle = "浏览文档库",
                        buttonAction = onSwitchToFilesTab
                    )
                }
                else -> {
                    // 统计行
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppLayout.tabPageHorizontalPadding)
                            .padding(top = AppSpacing.lg, bottom = AppSpacing.sm),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The count comes straight from the list size, so three favorites display
                        // as "3 个收藏".
                        Text(
                            "${state.favorites.size} 个收藏",
                            style = AppTypography.headline,
                            color = c.textPrimary
                        )
                    }

                    // 收藏列表
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppLayout.tabPageHorizontalPadding)
                            .padding(bottom = AppSpacing.lg),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
                    ) {
                        // Cards are emitted in list order with no key, so remembered state inside
                        // a card belongs to its position rather than to the file. Each onRemove
                        // lambda captures its own file, so removal targets the card that was
                        // pressed.
                        state.favorites.forEach { file ->
                            FavoriteCard(
                                file = file,
                                onClick = { onOpenFile(file) },
                                onRemove = { viewModel.removeFavorite(file) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * This card holds no data of its own. The parent owns the file and both actions, and the card
 * keeps only the flag for its long-press menu.
 */
@Composable
private fun FavoriteCard(
    file: ChmFile,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    val c = AppColors.current
    // Long press sets this flag to true. Dismissing the menu or choosing its item sets it back to
    // false.
    var showMenu by remember { mutableStateOf(false) }

    // The outer Box gives the DropdownMenu an anchor, so the menu opens relative to this card's
    // bounds.
    Box {
        // Modifier order is deliberate. Shadow comes before clip so the shadow is drawn outside
        // the rounded shape. Clip comes before background and combinedClickable so the fill and
        // the press ripple stay inside the corners. defaultMinSize sits outside padding, so the
        // 61dp minimum includes the padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(2.dp, RoundedCornerShape(AppCornerRadius.medium))
                .clip(RoundedCornerShape(AppCornerRadius.medium))
                .background(c.cardBackground)
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = { showMenu = true }
                )
                .defaultMinSize(minHeight = 61.dp)
                .padding(AppSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 文档图标（44dp 容器）
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(AppCornerRadius.medium))
                    .background(
                        Brush.linearGradient(
                            listOf(
                                c.iconBlue.copy(alpha = 0.15f),
                                c.iconBlue.copy(alpha = 0.05f)
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // An 18dp icon is centered in the 44dp box, on a blue gradient that fades from 15%
                // to 5% alpha.
                Icon(
                    Icons.Default.Description,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = c.iconBlue
                )
            }

            // 文件信息
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The column's weight(1f) gives it only the width left after the icon box and the
                // bookmark. Long names are cut to one line with an ellipsis instead of pushing the
                // bookmark off the card.
                Text(
                    file.name,
                    style = AppTypography.body,
                    fontWeight = FontWeight.Medium,
                    color = c.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.xxs)
                ) {
                    // A small 9dp clock icon precedes the last-read text, in the same secondary
                    // color.
                    Icon(
                        Icons.Default.AccessTime,
                        contentDescription = null,
                        modifier = Modifier.size(9.dp),
                        tint = c.textSecondary
                    )
                    // No favoriting time is stored: the card shows the file's last-read time.
                    Text(
                        "上次阅读: ${file.formattedLastRead}",
                        style = AppTypography.caption1,
                        color = c.textSecondary
                    )
                }
            }

            // 收藏标记
            Icon(
                Icons.Default.Bookmark,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = c.iconBlue
            )
        }

        // 长按菜单
        DropdownMenu(
            expanded = showMenu,
            onDismissRequest = { showMenu = false }
        ) {
            // The menu is closed before onRemove runs, so the flag is already cleared if removal
            // makes this card leave the list or hands its slot to another file.
            DropdownMenuItem(
                text = { Text("取消收藏", color = c.error) },
                onClick = {
                    showMenu = false
                    onRemove()
                },
                leadingIcon = {
                    Icon(
                        Icons.Default.BookmarkRemove,
                        contentDescription = null,
                        tint = c.error
                    )
                }
            )
        }
    }
}
