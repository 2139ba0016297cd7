package com.zallalio.chmreader.ui.screens.filelist

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.model.DocumentCoverStyle
import com.zallalio.chmreader.ui.components.DocumentCoverImageView
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppLayout
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography

// Lays out the documents in rows of three cards, each with a cover,
// a title and a dropdown menu opened by a long press.
@Composable
private fun FileGridCard(
    files: List<ChmFile>,
    coverStyle: DocumentCoverStyle,
    onOpenFile: (ChmFile) -> Unit,
    onDeleteFile: (ChmFile) -> Unit,
) {
    val scheme = AppColors.current
    val perRow = 3

    // 网格卡片使用阴影而非边框。
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppLayout.tabPageHorizontalPadding)
            .shadow(
                elevation = 2.dp,
                shape = RoundedCornerShape(AppCornerRadius.medium),
            )
            .clip(RoundedCornerShape(AppCornerRadius.medium))
            .background(scheme.cardBackground)
            .padding(AppSpacing.md),
    ) {
        // chunked yields full rows of perRow and a shorter last row; 7 files give rows of 3, 3 and
        // 1. An empty list gives no rows, so only the padded card is drawn.
        files.chunked(perRow).forEach { rowFiles ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                rowFiles.forEach { file ->
                    val menuState = remember { mutableStateOf(false) }
                    var menuExpanded by menuState
                    // Each cell takes an equal share of what remains after the spacedBy gaps.
                    Box(modifier = Modifier.weight(1f)) {
                        // These need no keys because they only write menuExpanded, whose state is
                        // remembered with them.
                        val onMoreClick = remember { { menuExpanded = true } }
                        val onHideMenu = remember { { menuExpanded = false } }
                        // Keyed on file and onOpenFile so a reused slot never opens the file it
                        // showed earlier.
                        val onFileClick = remember(file, onOpenFile) {
                            { onOpenFile(file) }
                        }

                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = onFileClick,
                                    onLongClick = onMoreClick,
                                ),
                            verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Every card uses the same cover image, chosen by coverStyle rather
                            // than by file.
                            DocumentCoverImageView(
                                painter = painterResource(id = coverStyle.imageRes),
                            )
                            // The minimum height keeps one-line titles as tall as two-line ones,
                            // so rows line up.
                            Text(
                                text = file.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .defaultMinSize(minHeight = AppLayout.documentGridCoverTitleHeight),
                                color = scheme.textPrimary,
                                style = AppTypography.footnote,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }

                        // Placed inside the cell's Box so the menu opens at the long-pressed card.
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = onHideMenu,
                        ) {
                            FileMenuContent(
                                file = file,
                                scheme = scheme,
                                menuState = menuState,
                                onDeleteFile = onDeleteFile,
                            )
                        }
                    }
                }

                // 填充剩余空格，保持列宽一致（最后一行不足 perRow 个时）
                repeat(perRow - rowFiles.size) {
                    // With 7 files the last row holds 1 card and gets 2 spacers, so that card
                    // keeps one third of the width.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
