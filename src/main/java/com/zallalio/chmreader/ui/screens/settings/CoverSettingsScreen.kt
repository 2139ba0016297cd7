/*
 * Shows a grid of every document cover style for the grid view and lets the user pick one, saving
 * the choice in AppPreferences under "documentCoverStyle". The current choice is held in a local
 * state, `selected`, which starts from the saved value filtered through
 * DocumentCoverStyle.effectiveStyle and the current pro status. Pro status from
 * SubscriptionManager also decides which cards are locked. Tapping an unlocked card updates the
 * state and the preference together. Tapping a locked card only calls onShowSubscription.
 */
package com.zallalio.chmreader.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.model.DocumentCoverStyle
import com.zallalio.chmreader.ui.components.CoverStyleTitleView
import com.zallalio.chmreader.ui.components.DocumentCoverImageView
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppLayout
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

@Composable
fun CoverSettingsScreen(
    onBack: () -> Unit,
    onShowSubscription: () -> Unit,
) {
    val colors = AppColors.current
    // Collected as state so the screen recomposes when pro status changes, and the lock overlays
    // and click behaviour follow the new value.
    val isPro by SubscriptionManager.isPro.collectAsState()

    // The remember block has no keys, so this initial value is worked out only on first
    // composition, using a one-time read of isPro.value. Later changes to isPro do not reset it.
    // After that, only a tap on an unlocked card changes it.
    var selected by remember {
        mutableStateOf(DocumentCoverStyle.effectiveStyle(AppPreferences.getString("documentCoverStyle"), SubscriptionManager.isPro.value).raw)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        // The back icon and title share one Box, so the title is centred on the full bar width
        // whatever the icon's size.
        Box(
            Modifier
                .fillMaxWidth()
                .background(colors.cardBackground)
                .statusBarsPadding()
                .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
            contentAlignment = Alignment.TopStart
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Default.ArrowBackIos,
                contentDescription = "返回",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(18.dp)
                    .clickable(onClick = onBack),
                tint = colors.primary
            )
            Text(
                "封面设置",
                style = AppTypography.headline,
                color = colors.textPrimary,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = colors.separator)

        // Only this lower part scrolls. The header bar above stays fixed.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(AppLayout.tabPageHorizontalPadding)
        ) {
            Text(
                text = "选择宫格视图下文档封面的显示样式",
                style = AppTypography.footnote,
                color = colors.textSecondary,
                modifier = Modifier.padding(bottom = AppSpacing.md)
            )
            // The order of the enum entries sets the order of the cards, left to right and then
            // top to bottom.
            val styles = DocumentCoverStyle.entries
            Column(
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
                horizontalAlignment = Alignment.Start
            ) {
                // Splits the styles into rows of three. For example, five styles give one row of
                // three and one row of two.
                styles.chunked(3).forEach { rowStyles ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                        verticalAlignment = Alignment.Top
                    ) {
                        rowStyles.forEach { style ->
                            val isSelected = selected == style.raw
                            // A card is locked only when its style needs pro and the user does not
                            // have it. With pro, no card is locked.
                            val isLocked = style.requiresPro && !isPro
                            // The border is added after clip and background, so it is drawn on the
                            // rounded card outline and inside the clickable area.
                            val cardBorder = if (isSelected) {
                                Modifier.border(width = 2.dp, color = colors.primary, shape = RoundedCornerShape(AppCornerRadius.medium))
                            } else Modifier
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(AppCornerRadius.medium))
                                    .background(colors.cardBackground)
                                    .then(cardBorder)
                                    .clickable {
                                        // Locked styles open the subscription screen instead of being selected
                                        if (isLocked) {
                                            onShowSubscription()
                                        } else {
                                            // The state change redraws the check mark and border
                                            // at once. The preference write keeps the choice for
                                            // later reads of the same key.
                                            selected = style.raw
                                            AppPreferences.putString("documentCoverStyle", style.raw)
                                        }
                                    }
                                    .padding(AppSpacing.xs),
                                verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Stacks the cover image, the optional lock overlay and the
                                // optional check mark in this order, so later layers draw on top.
                                Box(Modifier, contentAlignment = Alignment.TopStart) {
                                    DocumentCoverImageView(painter = painterResource(style.imageRes))
                                    if (isLocked) {
                                        // matchParentSize makes the dimming layer match the cover
                                        // image without changing the Box's own size. It uses the
                                        // grid cover corner radius so it lines up with the image's
                                        // rounded corners.
                                        Box(
                                            Modifier
                                                .matchParentSize()
                                                .clip(RoundedCornerShape(AppLayout.documentGridCoverCornerRadius))
                                                .background(Color.Black.copy(alpha = 0.35f)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Lock,
                                                contentDescription = "需要专业版",
                                                modifier = Modifier.size(20.dp),
                                                tint = Color.White
                                            )
                                        }
                                    }
                                    // Drawn after the lock overlay, so the check mark stays
                                    // visible on top of it.
                                    if (isSelected) {
                                        Icon(
                                            imageVector = Icons.Default.CheckCircle,
                                            contentDescription = "已选择",
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .padding(4.dp)
                                                .size(18.dp),
                                            tint = colors.primary
                                        )
                                    }
                                }
                                // Shows the style's name, passing requiresPro so the title can
                                // mark pro-only styles.
                                CoverStyleTitleView(style.displayName, style.requiresPro)
                            }
                        }
                        // Pad incomplete rows so cards keep the same width
                        repeat(3 - rowStyles.size) {
                            // Each spacer takes one empty slot's weight. In a row of two, one
                            // spacer fills the third slot, so those two cards match the width of
                            // cards in full rows.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            // Leaves extra empty space after the last row so it can scroll clear of the bottom
            // edge.
            Spacer(Modifier.height(AppSpacing.xxl))
        }
    }
}
