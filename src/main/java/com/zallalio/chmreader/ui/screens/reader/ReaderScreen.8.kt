package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

/**
 * Holds no state of its own: the caller owns fontSize and must pass the changed value back in, or
 * the slider and label will not move.
 */
@Composable
fun FontSizeSettingsContent(
    fontSize: Int,
    onFontSizeChange: (Int) -> Unit,
    onDone: () -> Unit
) {
    val colors = AppColors.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.md)
            .padding(bottom = AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "阅读设置",
            color = colors.textPrimary,
            style = AppTypography.headline
        )

        // Font size control
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppCornerRadius.medium))
                .background(colors.surfaceBackground)
                .padding(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "字体大小",
                    color = colors.textSecondary,
                    style = AppTypography.subheadline
                )
                // The weighted spacer pushes the numeric value to the right edge of the row.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "$fontSize",
                    color = colors.primary,
                    style = AppTypography.subheadline
                )
            }

            // The slider's 15 steps plus its two ends give 17 stops, exactly the integers 12
            // through 28, so toInt() on a snapped value never loses a fraction. The buttons keep
            // the same 12..28 bounds and move by 1, so each tap lands on the next slider stop.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Decrease button
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(AppCornerRadius.small))
                        .background(colors.cardBackground)
                        .clickable { if (fontSize > 12) onFontSizeChange(fontSize - 1) },
                    contentAlignment = Alignment.Center
                ) {
                    // The small footnote-sized "A" marks decrease. It turns tertiary at 12 under
                    // the same condition that makes its click do nothing, so the greyed look
                    // matches the disabled action.
                    Text(
                        text = "A",
                        color = if (fontSize > 12) colors.primary else colors.textTertiary,
                        style = AppTypography.footnote
                    )
                }

                // Slider
                Slider(
                    value = fontSize.toFloat(),
                    onValueChange = { onFontSizeChange(it.toInt()) },
                    valueRange = 12f..28f,
                    steps = 15,
                    modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(
                        thumbColor = colors.primary,
                        activeTrackColor = colors.primary
                    )
                )

                // Increase button
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(AppCornerRadius.small))
                        .background(colors.cardBackground)
                        .clickable { if (fontSize < 28) onFontSizeChange(fontSize + 1) },
                    contentAlignment = Alignment.Center
                ) {
                    // The larger title3 "A" marks increase and greys out at 28, matching its click
                    // guard.
                    Text(
                        text = "A",
                        color = if (fontSize < 28) colors.primary else colors.textTertiary,
                        style = AppTypography.title3,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Preview text
            Text(
                text = "预览文本 Preview",
                modifier = Modifier.padding(top = AppSpacing.sm),
                color = colors.textPrimary,
                style = AppTypography.body.copy(fontSize = fontSize.sp)
            )
        }

        // Done button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppCornerRadius.medium))
                .background(
                    Brush.linearGradient(
                        listOf(colors.primary, colors.primaryDark)
                    )
                )
                .clickable(onClick = onDone)
                .padding(vertical = AppSpacing.md),
            contentAlignment = Alignment.Center
        ) {
            // In the Done box, clickable comes before padding, so the padded area is also
            // tappable. Clip comes first, so the ripple follows the rounded corners.
            Text(
                text = "完成",
                color = Color.White,
                style = AppTypography.buttonLarge
            )
        }
    }
}
