package com.zallalio.chmreader.ui.screens.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

// White filled crown: a pointed crown top plus a rounded base bar.
private val CrownIcon: ImageVector by lazy {
    // The viewport matches the 24dp default size, so one path unit is 1dp at default size.
    ImageVector.Builder(
        name = "CrownFill",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
        ) {
            // The first subpath is the crown. Each of its three peaks ends in a rounded tip about
            // 1 unit in radius, centered at (12, 5.5), (20, 6.87) and (4, 6.87). The crown ends at
            // y = 15.
            moveTo(12f, 4.5f)
            curveTo(12.55f, 4.5f, 13f, 4.95f, 13f, 5.5f)
            curveTo(13f, 5.74f, 12.91f, 5.96f, 12.77f, 6.13f)
            lineTo(15.4f, 10.06f)
            lineTo(19.16f, 7.4f)
            curveTo(19.06f, 7.25f, 19f, 7.06f, 19f, 6.87f)
            curveTo(19f, 6.32f, 19.45f, 5.87f, 20f, 5.87f)
            curveTo(20.55f, 5.87f, 21f, 6.32f, 21f, 6.87f)
            curveTo(21f, 7.38f, 20.62f, 7.8f, 20.13f, 7.86f)
            lineTo(18.7f, 15f)
            lineTo(5.3f, 15f)
            lineTo(3.87f, 7.86f)
            curveTo(3.38f, 7.8f, 3f, 7.38f, 3f, 6.87f)
            curveTo(3f, 6.32f, 3.45f, 5.87f, 4f, 5.87f)
            curveTo(4.55f, 5.87f, 5f, 6.32f, 5f, 6.87f)
            curveTo(5f, 7.06f, 4.94f, 7.25f, 4.84f, 7.4f)
            lineTo(8.6f, 10.06f)
            lineTo(11.23f, 6.13f)
            curveTo(11.09f, 5.96f, 11f, 5.74f, 11f, 5.5f)
            curveTo(11f, 4.95f, 11.45f, 4.5f, 12f, 4.5f)
            close()
            // The second subpath is the base bar, from y = 16.5 to 19, leaving a 1.5-unit gap
            // under the crown. Only its bottom corners are rounded, with a radius of 0.8.
            moveTo(5.5f, 16.5f)
            lineTo(18.5f, 16.5f)
            lineTo(18.5f, 18.2f)
            curveTo(18.5f, 18.64f, 18.14f, 19f, 17.7f, 19f)
            lineTo(6.3f, 19f)
            curveTo(5.86f, 19f, 5.5f, 18.64f, 5.5f, 18.2f)
            lineTo(5.5f, 16.5f)
            close()
        }
    }.build()
}

/**
 * Taps are ignored while a purchase is in progress, so a second tap cannot start another purchase.
 * The gradient is drawn the same whether or not the button is enabled.
 */
@Composable
private fun ContinueButton(
    isPurchasing: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(
                Brush.linearGradient(
                    colors = listOf(colors.primary, colors.primaryDark),
                )
            )
            .clickable(enabled = enabled && !isPurchasing, onClick = onClick)
            .padding(vertical = AppSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner sits before the label. spacedBy centers the whole row, so the spinner and
        // the text stay centered together, and the label alone stays centered when there is no
        // spinner.
        if (isPurchasing) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
        Text(
            text = if (isPurchasing) "处理中..." else "立即订阅",
            color = Color.White,
            style = AppTypography.buttonLarge,
        )
    }
}

@Composable
private fun PolicyLink(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppColors.current
    // When enabled is false, the text keeps the link color but ignores taps.
    Text(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        text = text,
        color = colors.primary,
        style = AppTypography.caption1,
    )
}
