/*
 * Draws a rounded gradient card for the paid tier, and a single Boolean decides which of two
 * private layouts appears. PremiumBannerCard passes the caller's modifier through to the outer
 * Column of whichever layout it picks, so the caller's size and placement settings apply to either
 * card. Both layouts have the same shape: a header row with a title, a caption and a right-aligned
 * badge, then a row of equally wide feature cells built from a file-level list. Only the free
 * layout receives onUpgrade and attaches it to a full-width white button, and the Pro layout has
 * nothing clickable.
 */
package com.zallalio.chmreader.ui.components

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppPalette
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

/**
 * Premium banner card with two states:
 * - isPro=false: gradient background + upgrade button + three feature icons (Free version)
 * - isPro=true: pro gradient + "感谢您的支持！" + Pro features (Pro version)
 */
@Composable
fun PremiumBannerCard(
    isPro: Boolean,
    onUpgrade: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With two branches this acts as an if/else, and it is re-evaluated on each recomposition, so
    // flipping isPro replaces one card with the other outright.
    when {
        // onUpgrade is not forwarded here, so in the Pro state the callback can never fire.
        isPro -> ProVersionCard(modifier = modifier)
        else  -> FreeVersionCard(onUpgrade = onUpgrade, modifier = modifier)
    }
}

// ── Pro version card ─────────────────────────────────────────────────────────

@Composable
private fun ProVersionCard(modifier: Modifier = Modifier) {
    // Modifier order matters here: clip comes before background so the gradient is cut to the
    // rounded corners, and padding comes last so it insets the content inside the painted area.
    // Brush.linearGradient with default offsets runs from the top-left to the bottom-right of the
    // drawn bounds.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppCornerRadius.large))
            .background(
                Brush.linearGradient(listOf(AppPalette.proCardGradientStart, AppPalette.proCardGradientEnd))
            )
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // Header row
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                    // A null contentDescription makes accessibility services skip the icon and
                    // read only the title text beside it.
                    Icon(Icons.Default.WorkspacePremium, null, Modifier.size(14.dp), tint = AppPalette.gold)
                    Text("CHM阅读器专业版", style = AppTypography.headline, color = Color.White)
                }
                Text("感谢您的支持！", style = AppTypography.caption1, color = Color.White.copy(alpha = 0.8f))
            }
            // The weighted Spacer takes all leftover width in the header row, which pushes the
            // badge against the right edge whatever the title length.
            Spacer(Modifier.weight(1f))
            // The badge fill is gold at 30% alpha behind fully opaque gold text, so the fill is a
            // faded tint of the text colour.
            Text(
                text = "专业版",
                modifier = Modifier
                    .clip(RoundedCornerShape(AppCornerRadius.small))
                    .background(AppPalette.gold.copy(alpha = 0.3f))
                    .padding(horizontal = AppSpacing.xs, vertical = AppSpacing.xxs),
                color = AppPalette.gold,
                style = AppTypography.caption2,
                fontWeight = FontWeight.Medium
            )
        }
        // Feature icons
        Row(Modifier.fillMaxWidth().padding(top = AppSpacing.xs), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each cell gets weight(1f), so the row width is split equally among the entries. With
            // the three entries in proFeatures, each cell takes one third, regardless of how long
            // its label is.
            proFeatures.forEach { feat ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The 32dp disc centers a 14dp icon, which leaves (32 - 14) / 2 = 9dp of
                    // tinted margin on every side.
                    Box(Modifier.size(32.dp).clip(CircleShape).background(AppPalette.gold.copy(alpha = 0.2f)), Alignment.Center) {
                        Icon(feat.icon, null, Modifier.size(14.dp), tint = AppPalette.gold)
                    }
                    Text(feat.name, style = AppTypography.caption2, color = Color.White.copy(alpha = 0.9f))
                }
            }
        }
    }
}

// ── Free version card ────────────────────────────────────────────────────────

@Composable
private fun FreeVersionCard(onUpgrade: () -> Unit, modifier: Modifier = Modifier) {
    // This frame matches the Pro card except for the gradient colours, so switching state keeps
    // the same outer shape, corner radius and padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppCornerRadius.large))
            .background(
                Brush.linearGradient(listOf(AppPalette.premiumGradientStart, AppPalette.premiumGradientEnd))
            )
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // Header row
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.WorkspacePremium, null, Modifier.size(14.dp), tint = AppPalette.gold)
                        Text("CHM阅读器专业版", style = AppTypography.headline, color = Color.White)
                    }
                    Text("解锁全部高级功能", style = AppTypography.caption1, color = Color.White.copy(alpha = 0.8f))
                }
                // The weighted Spacer pushes the free badge to the right edge, the same way as in
                // the Pro header.
                Spacer(Modifier.weight(1f))
                // Free badge
                Text(
                    text = "免费版",
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppCornerRadius.small))
                        .background(Color.White.copy(alpha = 0.2f))
                        .padding(horizontal = AppSpacing.xs, vertical = AppSpacing.xxs),
                    color = Color.White,
                    style = AppTypography.caption2,
                    fontWeight = FontWeight.Medium,
                )
        }
        // Upgrade button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppCornerRadius.small))
                .background(Color.White)
                .clickable(onClick = onUpgrade)
                .padding(horizontal = 0.dp, vertical = AppSpacing.sm),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label and arrow use premiumGradientStart on the white fill, so the text matches
            // the card's starting colour. In the Row modifier, clickable comes before padding, so
            // the whole padded button area responds to taps, not just the text.
            Text("立即升级", style = AppTypography.buttonMedium, color = AppPalette.premiumGradientStart)
            // Center arrangement plus this fixed gap keeps the label and arrow grouped in the
            // middle of the full-width button.
            Spacer(Modifier.width(AppSpacing.xs))
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(13.dp), tint = AppPalette.premiumGradientStart)
        }
        // Feature icons
        Row(Modifier.fillMaxWidth().padding(top = AppSpacing.xs), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Equal weights split the row into one cell per entry, so with three features each
            // cell gets a third of the width.
            freeFeatures.forEach { feat ->
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Unlike the Pro cells, these icons have no background disc and are drawn at
                    // 16dp instead of 14dp, tinted white rather than gold.
                    Icon(feat.icon, null, Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.9f))
                    Text(feat.name, style = AppTypography.caption2, color = Color.White.copy(alpha = 0.9f))
                }
            }
        }
    }
}

// ── Feature lists with icons ─────────────────────────────────────────────────

private val freeFeatures = listOf(
    PremiumFeature(Icons.Default.AllInclusive, "无限访问"),
    PremiumFeature(Icons.Default.Block, "无广告"),
    PremiumFeature(Icons.Default.Search, "全文检索")
)

/**
 * This list carries the same labels as freeFeatures, and only the first icon differs. In both
 * lists, order sets the left-to-right placement of the cells.
 */
private val proFeatures = listOf(
    PremiumFeature(Icons.Default.Verified, "无限访问"),
    PremiumFeature(Icons.Default.Block, "无广告"),
    PremiumFeature(Icons.Default.Search, "全文检索")
)
