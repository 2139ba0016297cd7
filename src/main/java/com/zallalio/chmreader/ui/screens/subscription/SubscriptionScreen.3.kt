package com.zallalio.chmreader.ui.screens.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppPalette
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

// Header composable that draws the upgrade crown, title and subtitle.
@Composable
private fun SubscriptionHeader() {
    val appColors = AppColors.current

    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Column's spacedBy also inserts one sm gap after this spacer, so subtracting sm here
        // makes the total space above the circle exactly xxxl.
        Spacer(modifier = Modifier.height(AppSpacing.xxxl - AppSpacing.sm))

        // The 34dp icon centred in the 72dp circle leaves (72 - 34) / 2 = 19dp on each side.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(AppPalette.premiumGradientStart, AppPalette.premiumGradientEnd)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // A null description makes screen readers skip the crown as decoration; the title
            // below carries the meaning.
            Icon(
                imageVector = getCrownIcon(),
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = Color.White
            )
        }

        Text(
            text = "升级到专业版",
            style = AppTypography.title2,
            color = appColors.textPrimary
        )

        // The side padding narrows the wrap width, so long centred lines break before reaching the
        // edges.
        Text(
            text = "解锁所有高级功能，享受无限制的阅读体验",
            style = AppTypography.subheadline,
            color = appColors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = AppSpacing.lg)
        )
    }
}
