/*
 * Reusable Jetpack Compose building blocks for list and settings screens: a section header, a
 * search field, an empty-state panel, a loading card, a settings row, a hairline divider, and
 * cover image and title views. All of them except the cover image view read their palette from
 * AppColors.current. Spacing, corner radii, sizes and text styles come from AppSpacing,
 * AppCornerRadius, AppLayout and AppTypography, so restyling belongs in those objects rather than
 * here. None of the composables keeps state of its own. Callers pass current values in and get
 * user input back through callbacks such as onTextChange, onClear, onToggleChange, onClick and
 * buttonAction.
 */
package com.zallalio.chmreader.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppLayout
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

/**
 * 区块标题（大写）
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier
) {
    val colors = AppColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.md)
            .padding(top = AppSpacing.lg, bottom = AppSpacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Kotlin's uppercase() converts using the invariant locale, so "recent files" becomes
        // "RECENT FILES" whatever the device language is. Caseless text such as Chinese passes
        // through unchanged.
        Text(
            text = title.uppercase(),
            color = colors.textSecondary,
            letterSpacing = 0.5.sp,
            style = AppTypography.sectionHeader
        )
    }
}

/**
 * 搜索栏
 */
@Composable
fun SearchBarView(
    text: String,
    onTextChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onClear: () -> Unit = {}
) {
    val colors = AppColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(colors.surfaceBackground)
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.iconGray
        )

        // The weighted Box takes all the width left between the search icon and the optional clear
        // icon. Stacking the placeholder and the field in the same Box makes the placeholder act
        // as an overlaid hint, because BasicTextField has no placeholder slot of its own.
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder is drawn first, so the text field sits on top of it and still
            // receives touches. The placeholder disappears as soon as text has at least one
            // character.
            if (text.isEmpty()) {
                Text(
                    text = placeholder,
                    color = colors.textTertiary,
                    maxLines = 1,
                    style = AppTypography.body
                )
            }
            // The annotation only silences deprecation warnings for this call. The field is fully
            // controlled: typed characters appear only if the caller stores what onTextChange
            // delivers and passes it back as text.
            @Suppress("DEPRECATION")
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = AppTypography.body.copy(color = colors.textPrimary),
                singleLine = true,
                cursorBrush = SolidColor(colors.primary)
            )
        }

        // The clear icon exists only while there is text, which keeps the row width stable for the
        // empty case.
        if (text.isNotEmpty()) {
            Icon(
                imageVector = Icons.Default.Cancel,
                contentDescription = "清除",
                modifier = Modifier
                    .size(16.dp)
                    .clickable {
                        // The text is emptied through onTextChange before onClear runs, so any
                        // extra reaction in onClear sees the cleared state. onClear defaults to
                        // doing nothing.
                        onTextChange("")
                        onClear()
                    },
                tint = colors.iconGray
            )
        }
    }
}

/**
 * 空状态视图
 */
@Composable
fun EmptyStateView(
    icon: ImageVector,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    buttonTitle: String? = null,
    buttonAction: (() -> Unit)? = null
) {
    val colors = AppColors.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.xxxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        // The padding is applied inside the fixed 50dp size, so the glyph itself is drawn xs
        // shorter than 50dp rather than making the box taller.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(50.dp)
                .padding(bottom = AppSpacing.xs),
            tint = colors.iconGray
        )

        Text(
            text = title,
            color = colors.textPrimary,
            style = AppTypography.title3
        )

        Text(
            text = message,
            modifier = Modifier.padding(horizontal = AppSpacing.xxl),
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = AppTypography.subheadline
        )

        // Both the title and the action must be non-null. If a caller supplies only one of them,
        // no button is shown at all. The button always uses the AddCircle icon.
        if (buttonTitle != null && buttonAction != null) {
            // The clip comes before the background so the 10%-alpha primary tint gets rounded
            // corners. The clickable comes before the inner padding, so the whole padded pill is
            // the tap target and its ripple is clipped.
            Row(
                modifier = Modifier
                    .padding(top = AppSpacing.sm)
                    .clip(RoundedCornerShape(AppCornerRadius.small))
                    .background(colors.primary.copy(alpha = 0.1f))
                    .clickable(onClick = buttonAction)
                    .padding(horizontal = AppSpacing.lg, vertical = AppSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.AddCircle,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.primary
                )
                Text(
                    text = buttonTitle,
                    color = colors.primary,
                    style = AppTypography.buttonMedium
                )
            }
        }
    }
}

/**
 * 加载指示器
 */
@Composable
fun LoadingView(
    modifier: Modifier = Modifier
) {
    val colors = AppColors.current
    // The shadow is applied before the clip, so it is drawn around the rounded card instead of
    // being cut off by it.
    Column(
        modifier = modifier
            .size(90.dp)
            .shadow(4.dp, RoundedCornerShape(AppCornerRadius.medium))
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(colors.cardBackground),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The 29dp spinner, the sm spacer and the caption are centred together vertically inside
        // the 90dp card.
        CircularProgressIndicator(
            modifier = Modifier.size(29.dp),
            color = colors.primary,
            strokeWidth = 3.dp
        )
        Spacer(modifier = Modifier.height(AppSpacing.sm))
        Text(
            text = "加载中...",
            color = colors.textSecondary,
            style = AppTypography.caption1
        )
    }
}

/**
 * 设置行
 */
@Composable
fun SettingsRowView(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    showChevron: Boolean = true,
    showToggle: Boolean = false,
    toggleValue: Boolean = false,
    onToggleChange: (Boolean) -> Unit = {},
    onClick: (() -> Unit)? = null
) {
    val colors = AppColors.current
    // defaultMinSize guarantees at least settingsRowHeight while letting a subtitle make the row
    // taller. The clickable is added only when onClick is non-null, so rows without an action get
    // no ripple and no click semantics. Because the clickable precedes the padding, the padded
    // area is tappable too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = AppLayout.settingsRowHeight)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 图标
        Box(
            modifier = Modifier
                .size(AppLayout.settingsIconSize)
                .clip(RoundedCornerShape(7.dp))
                .background(iconColor),
            contentAlignment = Alignment.Center
        ) {
            // The glyph is always white on the iconColor tile, so iconColor needs to contrast with
            // white.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White
            )
        }

        // 文字内容
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = AppTypography.body
            )
            // A null subtitle drops the second line. An empty string still renders an empty Text
            // inside the 2dp spacing.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    style = AppTypography.caption1
                )
            }
        }

        // 右侧组件
        if (showToggle) {
            // The toggle takes precedence: when showToggle is true, showChevron is ignored. The
            // switch is controlled by toggleValue, and onToggleChange defaults to a no-op, so the
            // switch does not move unless the caller updates toggleValue. The switch and the row's
            // onClick are handled separately.
            Switch(
                checked = toggleValue,
                onCheckedChange = onToggleChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = colors.primary
                )
            )
        } else if (showChevron) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.iconGray
            )
        }
    }
}

/**
 * 行分割线
 */
@Composable
fun RowDivider(startIndent: Dp) {
    val colors = AppColors.current
    // The 0.5dp hairline starts after startIndent because the padding precedes the background,
    // leaving the indented part transparent. For example, an indent equal to the icon width plus
    // spacing lines the divider up with the row text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = startIndent)
            .height(0.5.dp)
            .background(colors.separator)
    )
}

/**
 * 封面图片
 */
@Composable
fun DocumentCoverImageView(
    painter: Painter,
    modifier: Modifier = Modifier
) {
    // aspectRatio after fillMaxWidth derives the height from the width. With a ratio of 0.75 and a
    // width of 120dp, for example, the box is 160dp tall.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(AppLayout.documentGridCoverAspectRatio)
            .clip(RoundedCornerShape(AppLayout.documentGridCoverCornerRadius)),
        contentAlignment = Alignment.Center
    ) {
        // ContentScale.Fit scales the whole image to fit inside the box without cropping. An image
        // with a different ratio therefore leaves empty bands, and the rounded clip then shapes
        // the box rather than the image edges.
        Image(
            painter = painter,
            contentDescription = null,
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * 封面样式标题
 */
@Composable
fun CoverStyleTitleView(
    displayName: String,
    requiresPro: Boolean,
    modifier: Modifier = Modifier,
    showProBadge: Boolean = true
) {
    val colors = AppColors.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.xxs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The gold "Pro" label appears only when the item requires Pro and the caller has not
        // turned the badge off; showProBadge defaults to true.
        if (showProBadge && requiresPro) {
            Text(
                text = "Pro",
                color = colors.gold,
                fontWeight = FontWeight.Bold,
                style = AppTypography.caption2
            )
        }
        // Long names wrap to at most two lines and end with an ellipsis.
        Text(
            text = displayName,
            color = colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = AppTypography.footnote
        )
    }
}
