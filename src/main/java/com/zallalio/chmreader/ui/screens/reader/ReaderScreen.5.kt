package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

// ═══════════════════════════════════════════════════════════════════════
// MARK: - Bottom Page Bar (左-中-右三段式)
// ═══════════════════════════════════════════════════════════════════════

/**
 * 底部栏：上一页 | 分隔线 | 下一页
 * 左右区域点击触发翻页
 */
@Composable
private fun BottomPageBar(
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    nextRequiresPro: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    val t = AppColors.current
    Column {
        HorizontalDivider(thickness = 0.5.dp, color = t.separator)

        // Background comes before navigationBarsPadding, so the card color fills the navigation
        // bar area while the content sits above it. In each half, clickable comes before padding,
        // so the vertical padding is part of the tap target. Equal weights keep both halves the
        // same width whatever their labels.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(t.cardBackground)
                .navigationBarsPadding(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ← 上一页（左侧，与主题主色一致）
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = canGoPrevious) { onPrevious() }
                    .padding(horizontal = 0.dp, vertical = AppSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (canGoPrevious) t.primary else t.textTertiary
                )
                // Icon and text follow the same flag that enables the click, so a disabled side
                // looks disabled.
                Text(
                    "上一页",
                    style = AppTypography.subheadline,
                    color = if (canGoPrevious) t.primary else t.textTertiary
                )
            }

            // 中间分隔线
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(22.dp)
                    .background(t.separator)
            )

            // 下一页 → （右侧，与左侧对称）
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = canGoNext || nextRequiresPro) { onNext() }
                    .padding(horizontal = 0.dp, vertical = AppSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Locked state takes precedence: the next half stays tappable when either flag is
                // set, so a locked page still calls onNext and shows the warning color even when
                // canGoNext is false.
                val nextColor = when {
                    nextRequiresPro -> t.warning
                    canGoNext -> t.primary
                    else -> t.textTertiary
                }
                Text(
                    "下一页",
                    style = AppTypography.subheadline,
                    color = nextColor
                )
                // The lock glyph is drawn at 13dp instead of 16dp. The icons have no content
                // description because the text beside them already names the action.
                Icon(
                    if (nextRequiresPro) Icons.Filled.Lock else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(if (nextRequiresPro) 13.dp else 16.dp),
                    tint = nextColor
                )
            }
        }
    }
}
