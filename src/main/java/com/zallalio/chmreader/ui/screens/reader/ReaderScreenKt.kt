package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.ReaderViewModel

@Composable
private fun ReaderToolbar(
    viewModel: ReaderViewModel,
    isTxtFile: Boolean,
    isFavorite: Boolean,
    currentEncodingIndex: Int,
    currentEncodingName: String,
    onToggleToc: () -> Unit,
    onToggleFavorite: () -> Unit,
    onShowSettings: () -> Unit,
    onShowSubscription: () -> Unit
) {
    val c = AppColors.current
    // The menu flag lives only in this composable and survives recompositions; `remember` does not
    // keep it across configuration changes, so the menu reopens closed.
    var showEncodingMenu by remember { mutableStateOf(false) }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.cardBackground)
                .padding(
                    horizontal = AppSpacing.sm,
                    vertical = AppSpacing.xs
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)
        ) {
            // 左侧：目录（非TXT文件显示）
            if (!isTxtFile) {
                // TXT files get no contents button, so the encoding chip becomes the first item.
                ToolbarIconButton(
                    icon = Icons.AutoMirrored.Filled.List,
                    text = "目录",
                    onClick = onToggleToc
                )
            }

            // 编码切换（文字+图标）
            Box {
                // Modifier order matters: clip comes before background and clickable so both the
                // tint and the ripple stay inside the rounded shape. Padding comes after clickable
                // so the padded area still takes taps.
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppCornerRadius.small))
                        .background(c.iconBlue.copy(alpha = 0.1f))
                        .clickable { showEncodingMenu = true }
                        .padding(horizontal = 7.dp, vertical = 5.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Default.MenuBook, contentDescription = "编码",
                        modifier = Modifier.size(13.dp),
                        tint = c.iconBlue
                    )
                    // A single line keeps the chip's height fixed when an encoding name is long.
                    Text(
                        text = currentEncodingName,
                        style = AppTypography.caption2,
                        color = c.iconBlue,
                        maxLines = 1
                    )
                }
                // The menu sits in the same Box as the chip so it anchors beneath it. Dismissing
                // only resets the local flag.
                DropdownMenu(
                    expanded = showEncodingMenu,
                    onDismissRequest = { showEncodingMenu = false }
                ) {
                    // The trailing lambda closes the menu; it is passed in so the menu content can
                    // dismiss it itself.
                    encodingMenuContent(viewModel, c, onShowSubscription, currentEncodingIndex) { showEncodingMenu = false }
                }
            }

            // The weighted spacer takes all leftover width, pushing the favorite and settings
            // buttons to the right edge. The spacedBy gaps still apply on both sides of it.
            Spacer(modifier = Modifier.weight(1f))

            // 收藏
            ToolbarIconButton(
                icon = if (isFavorite) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                text = "收藏",
                backgroundColor = if (isFavorite) c.iconBlue.copy(alpha = 0.1f) else c.surfaceBackground,
                contentColor = if (isFavorite) c.iconBlue else c.iconGray,
                onClick = onToggleFavorite
            )

            ToolbarIconButton(
                icon = Icons.Default.FormatSize,
                text = "阅读设置",
                onClick = onShowSettings
            )
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = c.separator
        )
    }
}
