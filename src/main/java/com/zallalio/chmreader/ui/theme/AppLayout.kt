/*
 * Fixed dp sizes and one cover ratio for settings rows, file lists, tab pages, the fab and
 * document-grid covers.
 */
package com.zallalio.chmreader.ui.theme

import androidx.compose.ui.unit.dp

object AppLayout {
    val settingsRowHeight = 50.dp

    val settingsIconSize = 28.dp

    val iconContainerSize = 32.dp

    val fabSize = 54.dp

    val tabPageHorizontalPadding = 14.dp

    val fileListRowHeight = 54.dp
    val fileListIconContainerSize = 32.dp

    const val documentGridCoverAspectRatio = 0.69f
    val documentGridCoverTitleHeight = 30.dp
    val documentGridCoverCornerRadius = 7.dp
}
