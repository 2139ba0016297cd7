package com.zallalio.chmreader.ui.screens.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

/**
 * Shows a title row plus one check-marked row per entry in premiumFeatures. An empty list leaves
 * only the title.
 */
@Composable
private fun PremiumFeaturesCard() {
    // The shadow alpha is higher in dark mode (0.3 vs 0.15) so the shadow stays visible against a
    // dark background.
    val current = AppColors.current

    // Shadow comes before clip so it is drawn outside the rounded bounds. Clipping first would cut
    // the shadow away. Both use the same shape so the shadow corners match the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 2.dp,
                shape = RoundedCornerShape(AppCornerRadius.medium),
                spotColor = Color.Black.copy(alpha = if (current.isDark) 0.3f else 0.15f)
            )
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(current.cardBackground)
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Row(
            modifier = Modifier
                .padding(bottom = AppSpacing.xxs),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative: the title text beside it carries the meaning, so screen
            // readers skip it.
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = current.gold
            )
            Text(
                text = "专业版特权",
                color = current.textPrimary,
                style = AppTypography.headline
            )
        }

        // 特权列表
        premiumFeatures.forEach { feature ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // Top alignment on the row keeps the check icon level with the first line when the
                // feature text wraps.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = current.success
                )
                Text(
                    text = feature,
                    color = current.textPrimary,
                    style = AppTypography.subheadline
                )
            }
        }
    }
}
