package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.ui.theme.AppColorScheme
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.ReaderViewModel

/**
 * Renders the items of the encoding menu.
 *
 * The menu is composed of a list of groups, each of which contains a list of encodings.
 * Encodings that are neither free nor unlocked by Pro show a lock icon and lead to the upgrade prompt.
 * The selected encoding shows a check mark.
 * The menu is dismissed when the user selects an item.
 */
@Composable
private fun ColumnScope.EncodingMenuItems(
    readerVm: ReaderViewModel,
    colors: AppColorScheme,
    onUpgradeClick: () -> Unit,
    expanded: MutableState<Boolean>,
    selectedEncoding: Int
) {
    readerVm.encodingGroups.forEach { group ->
        // 渲染分组标题
        if (group.header.isNotEmpty()) {
            // A group with an empty header shows its items without a title.
            Text(
                text = group.header,
                style = AppTypography.caption1,
                color = colors.textSecondary,
                modifier = Modifier.padding(horizontal = AppSpacing.md, vertical = AppSpacing.xxs)
            )
        }
        // 渲染分组内的编码选项
        group.indices.forEach { idx ->
            val encoding = readerVm.supportedEncodings[idx]
            // Each index in a group must be a valid position in supportedEncodings, or the lookup
            // above throws.
            val isFree = readerVm.isEncodingFree(idx)
            // Pro unlocks every encoding; without Pro, only free encodings can be selected.
            val canSelect = readerVm.isPro || isFree
            // The menu closes on every click, and a locked item opens the upgrade prompt instead
            // of switching encoding.
            DropdownMenuItem(
                text = { Text(encoding.name) },
                onClick = {
                    expanded.value = false
                    if (canSelect) readerVm.switchToEncoding(idx)
                    else onUpgradeClick()
                },
                leadingIcon = {
                    when {
                        // Lock is checked first, so a locked encoding that is also the selected
                        // one shows the lock, not the check mark.
                        !canSelect -> Icon(Icons.Default.Lock, contentDescription = null, tint = colors.warning)
                        idx == selectedEncoding -> Icon(Icons.Default.Check, contentDescription = null)
                    }
                }
            )
        }
    }
}

/**
 * A composable that renders an icon button with a custom background color and tint.
 *
 * @param icon The icon to render inside the button.
 * @param contentDescription The content description for the icon.
 * @param onClick The callback to invoke when the button is clicked.
 * @param tint The color to tint the icon with. Defaults to the current scheme's icon blue.
 * @param background The background color of the button. Defaults to the current scheme's icon blue at 10% opacity.
 */
@Composable
private fun ToolbarIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color = AppColors.current.iconBlue,
    background: Color = AppColors.current.iconBlue.copy(alpha = 0.1f)
) {
    // Clipping comes before background and clickable, so both the fill and the click ripple follow
    // the rounded corners.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(AppCornerRadius.small))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A 16dp icon centred in the 40dp box leaves 12dp of padding on each side.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(16.dp),
            tint = tint
        )
    }
}
