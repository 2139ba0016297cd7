package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.IndeterminateCheckBox
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.model.TocItem
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import com.zallalio.chmreader.viewmodel.ReaderViewModel

// Draws one table-of-contents entry, with its indentation, expand icon, title,
// lock or check mark, divider, and nested children.
@Composable
private fun TocItemView(
    model: ReaderViewModel,
    item: TocItem,
    level: Int,
    currentPage: String,
    expandedIds: Set<String>,
    onDismiss: () -> Unit,
    onUpgradeNeeded: () -> Unit
) {
    val current = AppColors.current
    val isSelected = item.url == currentPage
    val hasChildren = item.hasChildren
    val isExpanded = item.id in expandedIds
    val canAccess = model.canAccessPage(item.url)
    // An entry with an empty url has no page of its own, so it never shows a lock, even when
    // canAccessPage returns false for it.
    val isLocked = !canAccess && item.url.isNotEmpty()
    // Each nesting level indents by 20dp, e.g. level 2 gives 40dp; the divider below is offset by
    // the same amount so it lines up with the text.
    val indent = (level * 20).dp

    Column {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(if (isSelected) current.primary.copy(alpha = 0.08f) else Color.Transparent)
                .clickable {
                    // Expanding or collapsing does not depend on access, so a locked parent can
                    // still reveal its children.
                    if (hasChildren) { model.toggleTocItemExpanded(item) }
                    if (item.url.isNotEmpty()) {
                        // Only a leaf closes the sheet after navigating; a parent stays open so
                        // its newly expanded children remain visible.
                        if (canAccess) { model.navigateToPage(item.url); if (!hasChildren) onDismiss() }
                        else onUpgradeNeeded()
                    }
                }.padding(vertical = AppSpacing.sm).padding(start = AppSpacing.md, end = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)
        ) {
            // At level 0 no spacer is added, which also avoids an extra spacedBy gap before the
            // icon.
            if (level > 0) Spacer(modifier = Modifier.width(indent))
            if (hasChildren) { Icon(if (isExpanded) Icons.Filled.IndeterminateCheckBox else Icons.Filled.Add, null, modifier = Modifier.size(14.dp), tint = current.iconGray) }
            // A locked entry stays greyed even when it is the current page.
            Text(item.title, modifier = Modifier.weight(1f), color = if (isLocked) current.textTertiary else if (isSelected) current.primary else current.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = AppTypography.subheadline)
            // Check / lock
            if (isLocked) { Icon(Icons.Filled.Lock, null, modifier = Modifier.size(11.dp), tint = current.textTertiary) }
            else if (isSelected) { Icon(Icons.Filled.Check, null, modifier = Modifier.size(11.dp), tint = current.primary) }
        }
        // Separator line
        HorizontalDivider(modifier = Modifier.padding(start = AppSpacing.md + indent), thickness = 0.5.dp, color = current.separator)
        // Children
        if (hasChildren && isExpanded) { item.children.forEach { child -> TocItemView(model, child, level + 1, currentPage, expandedIds, onDismiss, onUpgradeNeeded) } }
    }
}
