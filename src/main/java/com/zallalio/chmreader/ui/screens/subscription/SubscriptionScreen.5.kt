package com.zallalio.chmreader.ui.screens.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

// Draws the subscription information card as a column of bulleted rows.
@Composable
private fun SubscriptionInfoCard() {
    val colors = AppColors.current
    // Clip comes before background so the fill gets the rounded corners, and padding comes after
    // background so the inset area is filled too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(colors.surfaceBackground)
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        // An empty list leaves only the padded, rounded background.
        subscriptionInfoItems.forEach { item ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // Because the row aligns to Top, the bullet stays beside the first line when a
                // long item wraps.
                Text(
                    text = "•",
                    color = colors.textSecondary,
                    style = AppTypography.subheadline
                )
                Text(
                    text = item,
                    color = colors.textSecondary,
                    style = AppTypography.caption2
                )
            }
        }
    }
}
