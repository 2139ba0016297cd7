package com.zallalio.chmreader.ui.screens.filelist

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.model.DocumentFileType
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppLayout
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

// ── 文件行 ────────────────────────────────

@Composable
private fun FileRow(
    file: ChmFile,
    subtitle: String,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    val scheme = AppColors.current
    // Menu state is per row and survives recomposition; long press opens it, and dismissing or
    // picking an item closes it.
    var isMenuOpen by remember { mutableStateOf(false) }
    // TXT 文件用灰色图标，其他文件用蓝色图标
    val iconColor = if (file.fileType == DocumentFileType.TXT) scheme.iconGray else scheme.iconBlue
    // Box 包裹 Row 与 DropdownMenu，长按弹出菜单
    Box(contentAlignment = Alignment.TopStart) {
        // Modifier order matters: clickable comes before padding so the padded area also takes
        // taps, and the minimum height is applied outside the padding, so the whole row is at
        // least fileListRowHeight tall.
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
                // No content description: the icon is decorative and the file name text carries
                // the meaning.
                Icon(
                    Icons.Default.Description, null,
                    modifier = Modifier.size(16.dp),
                    tint = iconColor
                )
            }

            // weight(1f) gives the text column only the width left over, so a long name ellipsizes
            // instead of pushing the arrow off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    file.name,
                    style = AppTypography.body,
                    color = scheme.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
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

        // The menu sits in the outer Box beside the Row, so it anchors to the row's top-start
        // corner rather than affecting the row layout.
        DropdownMenu(
            expanded = isMenuOpen,
            onDismissRequest = { isMenuOpen = false }
        ) {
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
