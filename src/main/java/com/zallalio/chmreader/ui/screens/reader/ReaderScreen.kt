/*
 * Builds the reader screen for one ChmFile: a navigation bar and toolbar on top, the page body in
 * a WebView, a previous/next bar below, and overlays for the table of contents, a subscription
 * prompt and a font-size sheet. Reader data flows one way, from ReaderViewModel.uiState collected
 * as Compose state into these composables. Taps call back into the view model (navigation,
 * favorites, encodings, TOC expansion) or flip visibility flags held locally by ReaderScreen. Page
 * HTML is rewritten by injectReaderStyles with the chosen font size and dark-mode colors, then
 * loaded against a base URL on a fixed virtual host so relative links resolve under that one host.
 * The font size lives in a remembered MutableIntState seeded from AppPreferences and written back
 * to the same key whenever the settings sheet changes it.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zallalio.chmreader.ui.theme.AppColorScheme
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.text.Regex
import kotlin.text.RegexOption
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Description
import com.zallalio.chmreader.model.TocItem
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.IndeterminateCheckBox
import androidx.compose.material3.SliderDefaults
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.State
import com.zallalio.chmreader.viewmodel.ReaderUiState
import androidx.compose.foundation.layout.RowScope

private const val CHM_VIRTUAL_HOST = "chm.local"

/**
 * Hosts the whole reader for file and owns three pieces of screen-local state: the font size, the
 * settings-sheet flag and the subscription-prompt flag. Everything else is read from
 * viewModel.uiState on each recomposition, and onBack and onShowSubscription are the exits. The
 * default viewModel() scopes the ReaderViewModel to the surrounding ViewModelStoreOwner, so it
 * outlives recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(
    file: ChmFile,
    onBack: () -> Unit,
    onShowSubscription: () -> Unit,
    viewModel: ReaderViewModel = viewModel(),
) {
    val colors = AppColors.current
    // collectAsState recomposes the screen each time the view model emits a new ReaderUiState, and
    // every branch below reads from this one snapshot.
    val state by viewModel.uiState.collectAsState()
    // Seeded once from the stored readerFontSize (or the default) and kept across recompositions
    // by remember. The same MutableIntState object is handed to FontSizeSheet, which writes both
    // here and to AppPreferences, so the WebView receives the new size on the next recomposition.
    val fontSizeState = remember { mutableIntStateOf(AppPreferences.getInt("readerFontSize", AppPreferences.DEFAULT_READER_FONT_SIZE)) }
    val fontSize by fontSizeState
    // The MutableState is kept as an object as well as delegated. The bottom sheet receives the
    // object and closes itself by writing false to it.
    val showSettingsState = remember { mutableStateOf(false) }
    var showSettings by showSettingsState
    // Set by the bottom bar and the TOC overlay when a locked page is requested. Only the
    // AlertDialog below clears it again.
    var showSubscriptionPrompt by remember { mutableStateOf(false) }

    // Keyed on file.id, so setup runs on first composition and again only when a different file is
    // shown, not on every recomposition.
    LaunchedEffect(file.id) {
        viewModel.setup(file)
    }

    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // zIndex(1f) draws the nav bar and toolbar above their sibling content box in this
            // Column.
            Column(modifier = Modifier.zIndex(1f)) {
                ReaderNavBar(
                    title = file.name,
                    isFavorite = state.isFavorite,
                    onBack = onBack,
                    onToggleFavorite = { viewModel.toggleFavorite() },
                )
                ReaderToolbar(
                    viewModel = viewModel,
                    isTxtFile = state.isTxtFile,
                    isFavorite = state.isFavorite,
                    currentEncodingIndex = state.currentEncodingIndex,
                    currentEncodingName = state.currentEncodingName,
                    onToggleToc = { viewModel.toggleToc() },
                    onToggleFavorite = { viewModel.toggleFavorite() },
                    onShowSettings = { showSettings = true },
                    onShowSubscription = onShowSubscription,
                )
            }
            // weight(1f) gives the content box whatever height the header and the bottom bar
            // leave. clipToBounds keeps the WebView from drawing outside that slot.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds(),
            ) {
                // Order matters here. While isLoading is true the spinner wins even if an
                // errorMessage is still set, and the WebView is shown only when neither applies.
                when {
                    state.isLoading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            LoadingView()
                        }
                    }

                    // The elvis fallback is needed because state is a delegated property and
                    // cannot be smart-cast after the null check. Retry calls loadContent again.
                    state.errorMessage != null -> {
                        ErrorView(
                            message = state.errorMessage ?: "",
                            onRetry = viewModel::loadContent,
                        )
                    }

                    else -> {
                        // Link taps go to navigateToPage, and readResource hands the web client a
                        // way to get raw bytes (or null) for a path from the view model.
                        ReaderWebView(
                            content = state.content,
                            contentVersion = state.contentVersion,
                            currentPage = state.currentPage,
                            fontSize = fontSize,
                            isDark = colors.isDark,
                            onLinkClick = { link -> viewModel.navigateToPage(link) },
                            readResource = viewModel::readResource,
                        )
                    }
                }
            }
            // Plain text files get no paging bar here, and no TOC overlay below.
            if (!state.isTxtFile) {
                BottomPageBar(
                    canGoPrevious = viewModel.canGoToPreviousPage,
                    canGoNext = viewModel.canGoToNextPage,
                    nextRequiresPro = viewModel.nextPageRequiresPro,
                    onPrevious = viewModel::goToPreviousPage,
                    onNext = {
                        // Pages that need a subscription open the prompt instead of navigating
                        if (viewModel.nextPageRequiresPro) {
                            showSubscriptionPrompt = true
                        } else {
                            viewModel.goToNextPage()
                        }
                    },
                )
            }
        }

        // Drawn after the Column inside the outer Box, so the overlay sits on top of the bars and
        // the content. Both its close icon and the outside tap go through toggleToc.
        if (state.isShowingToc && !state.isTxtFile) {
            TocOverlay(
                model = viewModel,
                list = state.toc,
                currentPage = state.currentPage,
                expandedIds = state.expandedTocIds,
                onDismiss = { viewModel.toggleToc() },
                onUpgradeNeeded = { showSubscriptionPrompt = true },
            )
        }

        // Confirm first hides the dialog and then calls onShowSubscription, so the flag is already
        // false if the user returns to this screen. Dismissing by outside tap or with the second
        // button only clears the flag.
        if (showSubscriptionPrompt) {
            AlertDialog(
                onDismissRequest = { showSubscriptionPrompt = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showSubscriptionPrompt = false
                            onShowSubscription()
                        },
                    ) {
                        Text("开通订阅")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showSubscriptionPrompt = false }) { Text("关闭") }
                },
                title = {
                    Text("多页阅读")
                },
                text = {
                    Text("开通订阅后即可继续阅读后续页面。")
                },
            )
        }

        // The sheet content gets both state holders: the font size to edit and the visibility flag
        // to clear when done. A swipe or an outside tap clears the flag through onDismissRequest
        // instead.
        if (showSettings) {
            ModalBottomSheet(onDismissRequest = { showSettings = false }, containerColor = colors.cardBackground) {
                FontSizeSheet(fontSizeState, showSettingsState)
            }
        }
    }
}

/**
 * Reads the current value. Reading it during composition subscribes that composable to later
 * changes of the state.
 */
private fun fontSizeOf(state: MutableIntState): Int = state.intValue

// Visibility of the font-size bottom sheet
private fun isSettingsSheetVisible(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writing through state.value recomposes whatever read the flag. For the object passed into
 * FontSizeSheet, that is the showSettings check in ReaderScreen, which then removes the sheet.
 */
private fun setSettingsSheetVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }

// Visibility of the PRO upgrade prompt
private fun isProPromptVisible(state: MutableState<Boolean>): Boolean = state.value
/**
 * Same pattern for the subscription prompt. ProPromptConfirmButton and ProPromptDismissButton
 * clear it through hideProPrompt.
 */
private fun setProPromptVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }

private fun openSettingsSheet(state: MutableState<Boolean>) = setSettingsSheetVisible(state, true)

private fun loadPath(model: ReaderViewModel, path: String) {
    model.loadPageContent(path)
}

// Pages past the free limit show the PRO prompt instead of advancing
private fun goNextPage(model: ReaderViewModel, state: MutableState<Boolean>) {
    // Makes the same decision as ReaderScreen's onNext lambda: when nextPageRequiresPro is true,
    // goToNextPage is not called and only the prompt flag is set.
    if (model.nextPageRequiresPro) showProPrompt(state) else model.goToNextPage()
}

/**
 * This clears the view model's flag, not the local sheet state that closeSettingsSheet resets.
 */
private fun hideToc(model: ReaderViewModel) {
    model.setShowingToc(false)
}

private fun showProPrompt(state: MutableState<Boolean>) {
    setProPromptVisible(state, true)
}

/**
 * Inside onClick the prompt flag is cleared before onNavigateToPremium runs, in the same order as
 * the inline dialog in ReaderScreen.
 */
@Composable
private fun ProPromptConfirmButton(
    onNavigateToPremium: () -> Unit,
    showProPrompt: MutableState<Boolean>
) {
    TextButton(onClick = { hideProPrompt(showProPrompt); onNavigateToPremium() }) {
        Text("PRO合集")
    }
}

/**
 * Only clears the flag and makes no view-model call.
 */
@Composable
private fun ProPromptDismissButton(showProPrompt: MutableState<Boolean>) {
    TextButton(onClick = { hideProPrompt(showProPrompt) }) { Text("稍后") }
}

private fun hideProPrompt(state: MutableState<Boolean>) {
    setProPromptVisible(state, false)
}

private fun closeSettingsSheet(state: MutableState<Boolean>) {
    setSettingsSheetVisible(state, false)
}

// Content of the font-size bottom sheet; a new size is also persisted
@Composable
private fun ColumnScope.FontSizeSheet(fontSize: MutableIntState, showSheet: MutableState<Boolean>) {
    // fontSizeOf reads the value during composition, so this sheet recomposes when the size
    // changes. Each change updates the shared state first and then persists it under
    // readerFontSize, the key ReaderScreen reads at start. The ColumnScope receiver matches the
    // content slot of ModalBottomSheet.
    FontSizeSettingsContent(
        fontSize = fontSizeOf(fontSize),
        onFontSizeChange = {
            fontSize.set(it)
            AppPreferences.putInt("readerFontSize", it)
        },
        onDone = { closeSettingsSheet(showSheet) },
    )
}

/**
 * Top bar with a back arrow, a one-line centered title and a favorite toggle whose icon and tint
 * follow isFavorite. background comes before statusBarsPadding, so the card color also fills
 * behind the status bar while the content sits below it.
 */
@Composable
private fun ReaderNavBar(
    title: String,
    isFavorite: Boolean,
    onBack: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    val colors = AppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.cardBackground)
            .statusBarsPadding()
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // size precedes clickable, so the tap area is exactly the 18 dp icon.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBackIos,
            contentDescription = "返回",
            tint = colors.primary,
            modifier = Modifier.size(18.dp).clickable(onClick = onBack),
        )
        // weight(1f) lets the title take all width left between the two fixed-size icons, and it
        // ellipsizes at one line.
        Text(
            text = title,
            style = AppTypography.headline,
            color = colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f).padding(horizontal = AppSpacing.sm),
        )
        Icon(
            imageVector = if (isFavorite) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
            contentDescription = "收藏",
            tint = if (isFavorite) colors.primary else colors.iconGray,
            modifier = Modifier.size(20.dp).clickable(onClick = onToggleFavorite),
        )
    }
}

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
    // Groups are rendered in the order encodingGroups returns them, and a group with an empty
    // header gets no caption. Each group's indices point into supportedEncodings. The same idx is
    // what isEncodingFree, switchToEncoding and the selectedEncoding comparison use.
    readerVm.encodingGroups.forEach { group ->
        // 渲染分组标题
        if (group.header.isNotEmpty()) {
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
            // Free status is asked per index, so the same encoding could be free in one group
            // listing and locked in none other only if the view model says so.
            val isFree = readerVm.isEncodingFree(idx)
            // Pro users can pick any encoding, others only free ones. Every click closes the menu
            // first. A locked item then calls onUpgradeClick instead of switching.
            val canSelect = readerVm.isPro || isFree
            DropdownMenuItem(
                text = { Text(encoding.name) },
                onClick = {
                    expanded.value = false
                    if (canSelect) readerVm.switchToEncoding(idx)
                    else onUpgradeClick()
                },
                leadingIcon = {
                    when {
                        // when picks the first match, so a locked encoding shows the lock even if
                        // it is the selected one. Unselected selectable items get no icon.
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
    // clip comes before background and clickable, so both the tinted fill and the click indication
    // follow the rounded 40 dp shape. The 16 dp icon is centered inside it.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(AppCornerRadius.small))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(16.dp),
            tint = tint
        )
    }
}

// ═══════════════════════════════════════════════════════════════
//  WebView  –  渲染章节 HTML
// ═══════════════════════════════════════════════════════════════

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ReaderWebView(
    content: String,
    contentVersion: Int,
    currentPage: String,
    fontSize: Int,
    isDark: Boolean,
    onLinkClick: (String) -> Unit,
    readResource: (String) -> ByteArray?
) {
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.apply {
                    javaScriptEnabled = true
                    defaultTextEncodingName = "UTF-8"
                    allowFileAccess = false
                    // A wide viewport with overview mode lets pages without their own viewport fit
                    // the screen width. injectReaderStyles also adds a device-width viewport tag
                    // when the page has none.
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                }
                webViewClient = ReaderWebViewClient(
                    onLinkClick = onLinkClick,
                    readResource = readResource
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { webView ->
            // 用正确格式的 URL 作 base，使相对链接 (../img.png) 能正确解析
            webView.setBackgroundColor(
                if (isDark) android.graphics.Color.BLACK else android.graphics.Color.WHITE
            )
            val styledHtml = injectReaderStyles(content, fontSize, isDark)
            val baseUrl = "https://$CHM_VIRTUAL_HOST" + if (currentPage.startsWith("/")) currentPage else "/$currentPage"
            webView.loadDataWithBaseURL(baseUrl, styledHtml, "text/html", "UTF-8", null)
        }
    )
}

// ═══════════════════════════════════════════════════════════════
//  工具函数
// ═══════════════════════════════════════════════════════════════

/** 根据文件扩展名猜测 MIME 类型 */
internal fun guessMimeType(path: String): String {
    // Takes the text after the last dot, lowercased, so Images/Logo.PNG gives png and image/png. A
    // path with no dot yields an empty extension and falls to application/octet-stream, as does
    // any unlisted extension such as gz. A dot in a directory name counts too: dir.v2/file gives
    // v2/file, which also maps to octet-stream.
    return when (path.substringAfterLast('.', "").lowercase()) {
        "html", "htm" -> "text/html"
        "css" -> "text/css"
        "js" -> "application/javascript"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "bmp" -> "image/bmp"
        "svg" -> "image/svg+xml"
        "ico" -> "image/x-icon"
        "webp" -> "image/webp"
        "woff" -> "font/woff"
        "woff2" -> "font/woff2"
        "ttf" -> "font/ttf"
        "xml" -> "text/xml"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }
}

/**
 * 根据当前阅读器设置动态注入 CSS（字号 / 深色模式）。
 * 在 <head> 的结束标签前插入 <style> 元素，如不存在则追加到头部。
 */
private fun injectReaderStyles(html: String, fontSize: Int, isDark: Boolean): String {
    // Checks both quote styles case-insensitively, so a page's own viewport meta, even written
    // NAME='VIEWPORT', is left alone and no second one is added.
    val hasViewport = html.contains("name=\"viewport\"", ignoreCase = true) ||
                      html.contains("name='viewport'", ignoreCase = true)
    // When the viewport tag is needed, it is placed just before the first style block in the
    // injected text.
    val viewportTag = if (hasViewport) "" else "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
    // 始终注入基础样式（防止内容溢出），仅深色模式额外注入颜色覆盖
    val styleTag = """
        $viewportTag
        <style>
            html, body {
                max-width: 100%;
                -webkit-text-size-adjust: 100%;
            }
            body {
                font-size: ${fontSize}px !important;
                word-wrap: break-word;
                overflow-wrap: break-word;
                box-sizing: border-box;
            }
            img, video, iframe, object, embed {
                max-width: 100% !important;
                height: auto !important;
            }
            table {
                max-width: 100% !important;
                width: auto !important;
                box-sizing: border-box;
                table-layout: auto;
            }
            td, th {
                word-break: break-word;
            }
            pre, code, xmp, plaintext, listing {
                white-space: pre-wrap !important;
                word-wrap: break-word;
                word-break: break-word;
                max-width: 100%;
            }
        </style>
    """.trimIndent() + if (isDark) """
        <style>
            html, body {
                background: #000000 !important;
                color: #f1f5f9 !important;
            }
            body * {
                background-color: transparent !important;
                color: #f1f5f9 !important;
                border-color: #334155 !important;
            }
            a, a * {
                color: #7eb3ff !important;
            }
        </style>
        """.trimIndent() else ""

    // 插入到 <head> 闭合标签（不区分大小写）之前
    val headEndRegex = Regex("</head>", RegexOption.IGNORE_CASE)
    // Only the first </head> is replaced, and the replacement writes the closing tag in lower
    // case, so <HEAD>…</HEAD> becomes <HEAD>…styles</head>. With fontSize 18 and isDark false, the
    // inserted text is the optional viewport tag plus one <style> containing body font-size: 18px
    // !important. Dark mode appends a second <style> that forces a black page, light text with
    // transparent element backgrounds, and light-blue links. Without any </head>, the styles go
    // before everything, even a doctype.
    return if (html.contains("</head>", ignoreCase = true)) {
        // escapeReplacement makes any $ or backslash in the inserted text literal, so replaceFirst
        // does not read them as group references.
        headEndRegex.replaceFirst(html, Regex.escapeReplacement("$styleTag</head>"))
    } else {
        // 无 </head> 标签 → 插到最前面
        "$styleTag$html"
    }
}

// ═══════════════════════════════════════════════════════════════
//  共享子组件
// ═══════════════════════════════════════════════════════════════

@Composable
private fun ErrorView(message: String, onRetry: () -> Unit) {
    val colors = AppColors.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = colors.warning
        )
        Spacer(modifier = Modifier.height(AppSpacing.md))
        Text("加载失败", color = colors.textPrimary, style = AppTypography.title3)
        Spacer(modifier = Modifier.height(AppSpacing.xs))
        Text(
            message,
            color = colors.textSecondary,
            style = AppTypography.subheadline,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = AppSpacing.xxl)
        )
        Spacer(modifier = Modifier.height(AppSpacing.md))
        // Text styled as a button. clip precedes background and clickable, so the rounded shape
        // bounds both, and the padding comes last so the whole padded area is tappable.
        Text(
            "重试",
            color = colors.primary,
            style = AppTypography.buttonMedium,
            modifier = Modifier
                .clip(RoundedCornerShape(AppCornerRadius.small))
                .background(colors.primary.copy(alpha = 0.1f))
                .clickable(onClick = onRetry)
                .padding(horizontal = AppSpacing.lg, vertical = AppSpacing.sm)
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════
// MARK: - Bottom Page Bar (左-中-右三段式)
// ═══════════════════════════════════════════════════════════════════════

/**
 * 底部栏：上一页 | 分隔线 | 下一页
 * 左右区域点击触发翻页
 */
@Composable
private fun BottomPageBar(
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    nextRequiresPro: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    val colors = AppColors.current
    Column {
        // Hairline separator between the content and the page bar.
        HorizontalDivider(thickness = 0.5.dp, color = colors.separator)

        // Two equal halves around a 1 dp separator. navigationBarsPadding keeps the labels above
        // the system navigation bar while the card background extends under it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.cardBackground)
                .navigationBarsPadding(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ← 上一页（左侧，与主题主色一致）
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = canGoPrevious) { onPrevious() }
                    .padding(horizontal = 0.dp, vertical = AppSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (canGoPrevious) colors.primary else colors.textTertiary
                )
                Text(
                    "上一页",
                    style = AppTypography.subheadline,
                    color = if (canGoPrevious) colors.primary else colors.textTertiary
                )
            }

            // 中间分隔线
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(22.dp)
                    .background(colors.separator)
            )

            // 下一页 → （右侧，与左侧对称）
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = canGoNext || nextRequiresPro) { onNext() }
                    .padding(horizontal = 0.dp, vertical = AppSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The next half is clickable when canGoNext or nextRequiresPro is true, so a
                // locked next page still reacts and the caller decides to show the prompt. Color
                // priority is warning when locked, primary when the next page is open, tertiary
                // otherwise. The previous half only checks canGoPrevious.
                val nextColor = when {
                    nextRequiresPro -> colors.warning
                    canGoNext -> colors.primary
                    else -> colors.textTertiary
                }
                Text(
                    "下一页",
                    style = AppTypography.subheadline,
                    color = nextColor
                )
                // A locked next page swaps the arrow for a smaller 13 dp lock in the same warning
                // color.
                Icon(
                    if (nextRequiresPro) Icons.Filled.Lock else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(if (nextRequiresPro) 13.dp else 16.dp),
                    tint = nextColor
                )
            }
        }
    }
}

// ===== TOC OVERLAY =====

@Composable
private fun TocOverlay(
    model: ReaderViewModel,
    list: List<TocItem>,
    currentPage: String,
    expandedIds: Set<String>,
    onDismiss: () -> Unit,
    onUpgradeNeeded: () -> Unit
) {
    val colors = AppColors.current
    // A full-screen row on a translucent black scrim. The left 80% is the panel, and the Box after
    // it fills the remaining width and dismisses on tap. The two are siblings in a Row and do not
    // overlap, so taps on the panel never reach that Box.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // statusBarsPadding precedes background, so the panel's card color starts below the status
        // bar and the scrim shows above it.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.8f)
                .statusBarsPadding()
                .background(colors.cardBackground),
            verticalArrangement = Arrangement.Top
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth().padding(AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("目录", color = colors.textPrimary, style = AppTypography.headline)
                    // For a non-Pro user outside the sample file, the header shows
                    // accessible/total pages, capped by the page count. A freePageLimit of 5 with
                    // 12 pages gives 5/12, and with 3 pages gives 3/3. Everyone else sees only the
                    // total.
                    val allPages = model.allPages
                    // Free users (outside the sample file) see how many pages they may open
                    if (!model.isPro && !model.isSampleFile) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "可访问 ${minOf(model.freePageLimit, allPages.size)}/${allPages.size} 页",
                                color = colors.textSecondary,
                                style = AppTypography.caption1
                            )
                            Icon(
                                Icons.Default.Lock, null,
                                modifier = Modifier.size(9.dp),
                                tint = colors.textTertiary
                            )
                        }
                    } else {
                        Text(
                            "${allPages.size} 个页面",
                            color = colors.textSecondary,
                            style = AppTypography.caption1
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Default.Cancel, "关闭",
                    modifier = Modifier.size(22.dp).clickable(onClick = onDismiss),
                    tint = colors.iconGray
                )
            }
            HorizontalDivider(color = colors.separator, thickness = 0.5.dp)

            // An empty toc list shows the placeholder even when allPages is not empty.
            if (list.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.Description, null, modifier = Modifier.size(32.dp), tint = colors.iconGray)
                    Spacer(Modifier.height(AppSpacing.sm))
                    Text("暂无目录", color = colors.textSecondary, style = AppTypography.subheadline)
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                ) {
                    // Top-level entries start at level 0. TocItemView recurses into expanded
                    // children, so the whole visible tree scrolls as one column.
                    list.forEach { item ->
                        TocItemView(model, item, 0, currentPage, expandedIds, onDismiss, onUpgradeNeeded)
                    }
                }
            }
        }

        // Tap outside to dismiss
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onDismiss)
        )
    }
}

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
    // Draws one entry and, when it is expanded, its children at level + 1, all reading the same
    // expandedIds set from the view model state.
    val colors = AppColors.current
    // A row is selected only when its url equals currentPage exactly, so a differently written
    // path to the same page does not match.
    val isSelected = item.url == currentPage
    val hasChildren = item.hasChildren
    val isExpanded = item.id in expandedIds
    val canAccess = model.canAccessPage(item.url)
    // Locked needs both no access and a non-empty url. Entries with an empty url are never locked
    // and never navigate; a click on them can only expand or collapse.
    val isLocked = !canAccess && item.url.isNotEmpty()
    // 20 dp per level: a level-2 entry gets a 40 dp spacer, and its divider starts at
    // AppSpacing.md + 40 dp so it lines up with the text column.
    val indent = (level * 20).dp

    Column {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(if (isSelected) colors.primary.copy(alpha = 0.08f) else Color.Transparent)
                .clickable {
                    // A click first toggles expansion if the entry has children. Then, if it has a
                    // url, an accessible page is opened, and the overlay closes only for leaves,
                    // so a parent opens its page and stays visible with its children. An
                    // inaccessible page raises the subscription prompt without navigating, after
                    // the parent has already toggled.
                    if (hasChildren) { model.toggleTocItemExpanded(item) }
                    if (item.url.isNotEmpty()) {
                        if (canAccess) { model.navigateToPage(item.url); if (!hasChildren) onDismiss() }
                        else onUpgradeNeeded()
                    }
                }.padding(vertical = AppSpacing.sm).padding(start = AppSpacing.md, end = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)
        ) {
            // The spacer is added only below level 0, and spacedBy(AppSpacing.xs) still adds a gap
            // after it.
            if (level > 0) Spacer(modifier = Modifier.width(indent))
            // Expanded parents show the IndeterminateCheckBox icon as a collapse marker and
            // collapsed ones the Add icon. Leaves show neither.
            if (hasChildren) { Icon(if (isExpanded) Icons.Filled.IndeterminateCheckBox else Icons.Filled.Add, null, modifier = Modifier.size(14.dp), tint = colors.iconGray) }
            // Text color priority is tertiary when locked, primary when selected, otherwise
            // normal. Locked wins, and the trailing lock-or-check icon follows the same order.
            Text(item.title, modifier = Modifier.weight(1f), color = if (isLocked) colors.textTertiary else if (isSelected) colors.primary else colors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = AppTypography.subheadline)
            // Check / lock
            if (isLocked) { Icon(Icons.Filled.Lock, null, modifier = Modifier.size(11.dp), tint = colors.textTertiary) }
            else if (isSelected) { Icon(Icons.Filled.Check, null, modifier = Modifier.size(11.dp), tint = colors.primary) }
        }
        // Separator line
        HorizontalDivider(modifier = Modifier.padding(start = AppSpacing.md + indent), thickness = 0.5.dp, color = colors.separator)
        // Children
        if (hasChildren && isExpanded) { item.children.forEach { child -> TocItemView(model, child, level + 1, currentPage, expandedIds, onDismiss, onUpgradeNeeded) } }
    }
}

/**
 * Stateless: it shows fontSize and reports every requested change through onFontSizeChange, and
 * the caller owns storage. The buttons step by 1 and stop at 12 and 28, and their A labels turn
 * tertiary at the limit. The slider covers the same range.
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
                Spacer(modifier = Modifier.weight(1f))
                // The same number is used as px in the page CSS and as sp in the preview text
                // below.
                Text(
                    text = "$fontSize",
                    color = colors.primary,
                    style = AppTypography.subheadline
                )
            }

            // steps = 15 divides 12..28 into 17 positions, one per whole size, so the slider
            // reports whole values and toInt() passes 17f as 17. The decrease and increase boxes
            // ignore taps at 12 and 28 respectively.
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
            Text(
                text = "完成",
                color = Color.White,
                style = AppTypography.buttonLarge
            )
        }
    }
}

/**
 * Second row under the nav bar, holding the TOC button (non-TXT only), the encoding picker, a
 * flexible spacer, and the favorite and settings buttons. The encoding menu flag is local here,
 * and its MutableState is passed to EncodingMenuItems so that item clicks can close the menu.
 */
@Composable
private fun ReaderToolbar(
    viewModel: ReaderViewModel,
    isTxtFile: Boolean,
    isFavorite: Boolean,
    currentEncodingIndex: Int,
    currentEncodingName: String,
    onToggleToc: () -> Unit,
    onToggleFavorite: () -> Unit,
    onShowSettings: () -> Unit,
    onShowSubscription: () -> Unit
) {
    val c = AppColors.current
    // remember keeps the menu open or closed across recompositions of the toolbar.
    val encodingMenuState = remember { mutableStateOf(false) }
    var showEncodingMenu by encodingMenuState

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.cardBackground)
                .padding(
                    horizontal = AppSpacing.sm,
                    vertical = AppSpacing.xs
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)
        ) {
            // 左侧：目录（非TXT文件显示）
            if (!isTxtFile) {
                ToolbarIconButton(
                    icon = Icons.AutoMirrored.Filled.List,
                    contentDescription = "目录",
                    onClick = onToggleToc
                )
            }

            // 编码切换（文字+图标）
            Box {
                // This chip shows a book icon above the current encoding name on one line. A tap
                // anywhere on it opens the menu.
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppCornerRadius.small))
                        .background(c.iconBlue.copy(alpha = 0.1f))
                        .clickable { showEncodingMenu = true }
                        .padding(horizontal = 7.dp, vertical = 5.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Default.MenuBook, contentDescription = "编码",
                        modifier = Modifier.size(13.dp),
                        tint = c.iconBlue
                    )
                    Text(
                        text = currentEncodingName,
                        style = AppTypography.caption2,
                        color = c.iconBlue,
                        maxLines = 1
                    )
                }
                // DropdownMenu anchors to the enclosing Box, so it opens at the encoding chip.
                DropdownMenu(
                    expanded = showEncodingMenu,
                    onDismissRequest = { showEncodingMenu = false }
                ) {
                    // onShowSubscription is passed as onUpgradeClick, so a locked encoding calls
                    // it directly rather than going through ReaderScreen's prompt dialog.
                    EncodingMenuItems(viewModel, c, onShowSubscription, encodingMenuState, currentEncodingIndex)
                }
            }

            // The weighted spacer pushes the favorite and settings buttons to the right end.
            Spacer(modifier = Modifier.weight(1f))

            // 收藏
            ToolbarIconButton(
                icon = if (isFavorite) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                contentDescription = "收藏",
                background = if (isFavorite) c.iconBlue.copy(alpha = 0.1f) else c.surfaceBackground,
                tint = if (isFavorite) c.iconBlue else c.iconGray,
                onClick = onToggleFavorite
            )

            ToolbarIconButton(
                icon = Icons.Default.FormatSize,
                contentDescription = "阅读设置",
                onClick = onShowSettings
            )
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = c.separator
        )
    }
}

// Font size steps are kept within 12..28 by the decrease/increase buttons.
private fun fontSizeDecrease(size: Int, onChange: (Int) -> Unit) { if (size > 12) onChange(size - 1) }
private fun fontSizeIncrease(size: Int, onChange: (Int) -> Unit) { if (size < 28) onChange(size + 1) }
/**
 * Truncates toward zero, so 17.6f would become 17 and 17f stays 17.
 */
private fun fontSizeSliderChange(onChange: (Int) -> Unit, value: Float) { onChange(value.toInt()) }

/**
 * Returns the current snapshot. Called during composition, it also subscribes the caller to later
 * emissions.
 */
private fun readUiState(state: State<ReaderUiState>): ReaderUiState { return state.value }

/**
 * Lets callers write fontSize.set(it). Assigning intValue notifies readers such as ReaderScreen's
 * delegated fontSize.
 */
private fun MutableIntState.set(value: Int) { intValue = value }

/**
 * Holds ready-made composable lambdas for a Pro prompt: a title, a body text and two button
 * labels. As vals of an object, each lambda is created once rather than on every composition.
 */
internal object ComposableSingletonsReaderScreen {
    val proFeatureTitle: @Composable () -> Unit = {
        Text(
            text = "专业版功能"
        )
    }

    val freePageLimitText: @Composable () -> Unit = {
        Text(
            text = "免费版用户只能访问每个文档的前5个页面\n升级专业版解锁全部内容"
        )
    }

    /**
     * The RowScope receiver matches the content slot of TextButton, so these labels can be passed
     * directly as button content.
     */
    val upgradeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "升级专业版"
        )
    }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消"
        )
    }
}
