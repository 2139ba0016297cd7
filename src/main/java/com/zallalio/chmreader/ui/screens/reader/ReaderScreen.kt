package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.ui.components.LoadingView
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.viewmodel.ReaderViewModel

private const val CHM_VIRTUAL_HOST = "chm.local"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(
    file: ChmFile,
    onBack: () -> Unit,
    onShowSubscription: () -> Unit,
    viewModel: ReaderViewModel = viewModel(),
) {
    val colors = com.zallalio.chmreader.ui.theme.AppColors.current
    val state by viewModel.uiState.collectAsState()
    // The stored size (default 14) is read once when this screen enters composition. Afterwards
    // the slider updates the state and the preference together.
    var fontSize by remember { mutableIntStateOf(AppPreferences.getInt("readerFontSize", 14)) }
    var showSettings by remember { mutableStateOf(false) }
    var showPageSettings by remember { mutableStateOf(false) }

    // Keyed on file.id, so setup runs again only when a different file is opened, not on every
    // recomposition or when another instance of the same file is passed.
    LaunchedEffect(file.id) {
        viewModel.setup(file)
    }

    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // zIndex lifts the nav bar and toolbar above the content box. Together with
            // clipToBounds on the content, web content cannot paint over them.
            Column(modifier = Modifier.zIndex(1f)) {
                ReaderNavBar(
                    name = file.name,
                    isFavorite = state.isFavorite,
                    onBack = onBack,
                    onToggleFavorite = { viewModel.toggleFavorite() },
                )
                ReaderToolbar(
                    model = viewModel,
                    isTxtFile = state.isTxtFile,
                    isFavorite = state.isFavorite,
                    encodingIndex = state.currentEncodingIndex,
                    encodingName = state.currentEncodingName,
                    onToggleToc = { viewModel.toggleToc() },
                    onToggleFavorite = { viewModel.toggleFavorite() },
                    onTocSettings = { showSettings = true },
                    onShowSubscription = onShowSubscription,
                )
            }
            // weight(1f) gives the content all the height left between the top bars and the bottom
            // page bar.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds(),
            ) {
                // Loading is checked first, so an error is shown only after loading has finished.
                // Content is shown only when there is neither.
                when {
                    state.isLoading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            LoadingView()
                        }
                    }

                    state.errorMessage != null -> {
                        ErrorView(
                            message = state.errorMessage ?: "",
                            onRetry = viewModel::loadContent,
                        )
                    }

                    else -> {
                        ReaderWebView(
                            content = state.content,
                            contentVersion = state.contentVersion,
                            currentPage = state.currentPage,
                            fontSize = fontSize,
                            dark = colors.isDark,
                            onLink = { link -> viewModel.loadContent(link, addToHistory = true) },
                            readResource = viewModel::readResource,
                        )
                    }
                }
            }
            // Text files have no pages, so the page bar and the table of contents are hidden for
            // them.
            if (!state.isTxtFile) {
                BottomPageBar(
                    canPrevious = viewModel.canGoToPreviousPage,
                    canNext = viewModel.canGoToNextPage,
                    nextRequiresPro = viewModel.nextPageRequiresPro,
                    onPrevious = viewModel::goToPreviousPage,
                    onNext = {
                        // Pages that need a subscription open the prompt instead of navigating
                        if (viewModel.nextPageRequiresPro) {
                            showPageSettings = true
                        } else {
                            viewModel.goToNextPage()
                        }
                    },
                )
            }
        }

        // Drawn after the Column inside the outer Box, so the overlay covers both the bars and the
        // content.
        if (state.isShowingToc && !state.isTxtFile) {
            TocOverlay(
                model = viewModel,
                toc = state.toc,
                currentPage = state.currentPage,
                expandedIds = state.expandedTocIds,
                onToggle = { viewModel.toggleToc() },
                onClose = { showPageSettings = true },
            )
        }

        if (showPageSettings) {
            AlertDialog(
                onDismissRequest = { showPageSettings = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showPageSettings = false
                            onShowSubscription()
                        },
                    ) {
                        Text("开通订阅")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showPageSettings = false }) { Text("关闭") }
                },
                title = {
                    Text("多页阅读")
                },
                text = {
                    Text("开通订阅后即可继续阅读后续页面。")
                },
            )
        }

        if (showSettings) {
            ModalBottomSheet(onDismissRequest = { showSettings = false }, containerColor = colors.cardBackground) {
                val colors = AppColors.current
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text("阅读设置", style = MaterialTheme.typography.titleMedium, color = colors.textPrimary)
                    Spacer(modifier = Modifier.height(12.dp))

                    Text("字体大小", color = colors.textSecondary)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Slider(
                            value = fontSize.toFloat(),
                            onValueChange = {
                                fontSize = it.toInt()
                                AppPreferences.putInt("readerFontSize", fontSize)
                            },
                            valueRange = 10f..22f,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("${fontSize}px", color = colors.textPrimary)
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        "提示：CHM 默认启用 JavaScript。如需查看暗黑模式样式，可切换系统外观。",
                        color = colors.textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    Spacer(modifier = Modifier.height(12.dp))
                    TextButton(onClick = { showSettings = false }, modifier = Modifier.align(Alignment.End)) {
                        Text("完成")
                    }
                }
            }
        }
    }
}
