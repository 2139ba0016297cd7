package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.model.TocItem
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.ReaderViewModel

// ===== TOC OVERLAY =====

@Composable
private fun TocOverlay(
    model: ReaderViewModel,
    list: List<TocItem>,
    currentPage: String?,
    expandedIds: Set<String>,
    onDismiss: () -> Unit,
    onUpgradeNeeded: () -> Unit
) {
    val colors = AppColors.current
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The panel must come before the dismiss Box. A Row measures unweighted children in order,
        // so the Box's fillMaxSize gets only the width left over, about 20%. Taps on the panel
        // itself therefore never dismiss the overlay.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.8f)
                .statusBarsPadding()
                .background(colors.cardBackground),
            verticalArrangement = Arrangement.Top
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth().padding(AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("目录", color = colors.textPrimary, style = AppTypography.headline)
                    // The page counts come from model.allPages, not from the TOC list, so they can
                    // differ from the number of entries shown.
                    val allPages = model.allPages
                    // Free users (outside the sample file) see how many pages they may open
                    if (!model.isPro && !model.isSampleFile) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // minOf keeps the accessible count from exceeding the total. With a
                            // limit of 20, a 12-page file shows "12/12" and a 50-page file shows
                            // "20/50".
                            Text(
                                "可访问 ${minOf(model.freePageLimit, allPages.size)}/${allPages.size} 页",
                                color = colors.textSecondary,
                                style = AppTypography.caption1
                            )
                            Icon(
                                Icons.Default.Lock, null,
                                modifier = Modifier.size(9.dp),
                                tint = colors.textTertiary
                            )
                        }
                    } else {
                        // Pro users and the sample file get the plain total, with no limit or lock
                        // icon.
                        Text(
                            "${allPages.size} 个页面",
                            color = colors.textSecondary,
                            style = AppTypography.caption1
                        )
                    }
                }
                // The weighted spacer takes the free width and pushes the close icon to the
                // trailing edge.
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Default.Cancel, "关闭",
                    modifier = Modifier.size(22.dp).clickable(onClick = onDismiss),
                    tint = colors.iconGray
                )
            }
            HorizontalDivider(color = colors.separator, thickness = 0.5.dp)

            if (list.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.Description, null, modifier = Modifier.size(32.dp), tint = colors.iconGray)
                    Spacer(Modifier.height(AppSpacing.sm))
                    Text("暂无目录", color = colors.textSecondary, style = AppTypography.subheadline)
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                ) {
                    // Top-level entries start at level 0. currentPage, expandedIds and both
                    // callbacks are passed through unchanged to every entry.
                    list.forEach { item ->
                        TocItemView(model, item, 0, currentPage, expandedIds, onDismiss, onUpgradeNeeded)
                    }
                }
            }
        }

        // Tap outside to dismiss
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onDismiss)
        )
    }
}
