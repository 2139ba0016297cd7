/*
 * Lists the main screen's three tabs, each with a Chinese label and a Material icon; their
 * declaration order sets each entry's ordinal and its position in values().
 */
package com.zallalio.chmreader.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class MainTab(val title: String, val icon: ImageVector) {
    FILES("文件", Icons.Default.Description),
    FAVORITES("收藏", Icons.Default.Bookmark),
    SETTINGS("设置", Icons.Default.Settings)
}
