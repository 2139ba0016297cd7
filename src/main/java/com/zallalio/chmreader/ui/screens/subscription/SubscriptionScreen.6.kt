package com.zallalio.chmreader.ui.screens.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppPalette
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.PlanUi

// Draws one plan card, with its title, badge, description, price and selection marker.
@Composable
private fun SubscriptionPlanCard(
    ui: PlanUi,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val palette = AppColors.current
    val shape = RoundedCornerShape(AppCornerRadius.medium)
    // Only the plan whose id is exactly "lifetime" gets the purple badge. Every other plan uses
    // the primary color.
    val badgeBackground = if (ui.id == "lifetime") AppPalette.iconPurple else palette.primary

    // Modifier order matters here. The clip comes before the background so the fill keeps the
    // rounded corners, and the clickable comes before the padding so the padded edge of the card
    // also takes taps. The left column is weighted, so the price column and the marker keep their
    // natural width and the text takes what is left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isSelected) palette.primary.copy(alpha = 0.06f) else palette.cardBackground)
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) palette.primary else palette.separator,
                shape = shape
            )
            .clickable(onClick = onClick)
            .padding(AppSpacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧信息
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs)
        ) {
            // 标题 + 角标
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)
            ) {
                Text(
                    text = ui.title,
                    style = AppTypography.headline,
                    color = palette.textPrimary
                )

                // The badge is drawn only when the text is non-null and non-empty, so an empty
                // string counts as no badge. RoundedCornerShape(50) means 50 percent of the
                // height, which gives a pill shape.
                ui.badgeText?.takeIf { it.isNotEmpty() }?.let { badge ->
                    Text(
                        text = badge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(badgeBackground)
                            .padding(horizontal = AppSpacing.xs, vertical = 1.5.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // 周期描述
            if (ui.description.isNotEmpty()) {
                Text(
                    text = ui.description,
                    style = AppTypography.caption1,
                    color = palette.textSecondary
                )
            }
        }

        // 右侧价格
        Column(
            horizontalAlignment = Alignment.End
        ) {
            // While the price is loading, the spinner row replaces both the price and the
            // struck-through original price.
            if (ui.isPriceLoading) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        strokeWidth = 1.5.dp,
                        color = palette.textTertiary
                    )
                    Text(
                        text = "加载中",
                        style = AppTypography.caption1,
                        color = palette.textTertiary
                    )
                }
            } else {
                Text(
                    text = ui.priceText,
                    style = AppTypography.title3,
                    fontWeight = FontWeight.Bold,
                    color = palette.textPrimary
                )

                // The original price shows only when it is non-null and non-empty, so no empty
                // struck-through line is drawn.
                ui.originalPriceText?.takeIf { it.isNotEmpty() }?.let { original ->
                    Text(
                        text = original,
                        style = AppTypography.caption2,
                        textDecoration = TextDecoration.LineThrough,
                        color = palette.textTertiary
                    )
                }
            }
        }

        // 选中圆圈
        Box(
            modifier = Modifier
                .padding(start = AppSpacing.sm)
                .size(22.dp)
                .border(
                    width = 2.dp,
                    color = if (isSelected) palette.primary else palette.separator,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The 14dp dot sits inside the 22dp ring, whose 2dp border leaves an 18dp inner space.
            // That leaves a 2dp gap on each side.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(palette.primary)
                )
            }
        }
    }
}
