package com.zallalio.chmreader.ui.screens.reader

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zallalio.chmreader.ui.theme.AppColors
import com.zallalio.chmreader.ui.theme.AppCornerRadius
import com.zallalio.chmreader.ui.theme.AppSpacing
import com.zallalio.chmreader.ui.theme.AppTypography
import kotlin.text.Regex
import kotlin.text.RegexOption

// ═══════════════════════════════════════════════════════════════
//  1. WebView  –  渲染章节 HTML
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
                    // For pages without a viewport tag this lays out at a wide width and zooms out
                    // to fit. The injected device-width viewport usually takes precedence.
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    // Hides the on-screen zoom buttons while pinch zoom stays enabled.
                    displayZoomControls = false
                }
                // The factory runs once per view, so this client keeps the onLinkClick and
                // readResource passed on first composition.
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
            val baseUrl = "https://chm.local" + if (currentPage.startsWith("/")) currentPage else "/$currentPage"
            webView.loadDataWithBaseURL(baseUrl, styledHtml, "text/html", "UTF-8", null)
        }
    )
}

// ═══════════════════════════════════════════════════════════════
//  4. 工具函数
// ═══════════════════════════════════════════════════════════════

/** 根据文件扩展名猜测 MIME 类型 */
private fun guessMimeType(path: String): String {
    // With no dot the extension is "", which falls to octet-stream. Matching ignores case, so
    // "B.HTM" gives text/html. A dot only in a folder name, as in "v1.2/page", yields "2/page",
    // which also falls to octet-stream.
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
    // Both quote styles are checked so a page's own viewport is kept and no second one is added.
    val hasViewport = html.contains("name=\"viewport\"", ignoreCase = true) ||
                      html.contains("name='viewport'", ignoreCase = true)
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
    // The tags go just before </head>, after the page's own head styles, so the !important rules
    // win. Without </head> they are prepended, ahead of any doctype.
    return if (html.contains("</head>", ignoreCase = true)) {
        // escapeReplacement keeps any "$" or "\" in the inserted text literal instead of being
        // read as group references. Only the first </head> gets the styles.
        headEndRegex.replaceFirst(html, Regex.escapeReplacement("$styleTag</head>"))
    } else {
        // 无 </head> 标签 → 插到最前面
        "$styleTag$html"
    }
}

// ═══════════════════════════════════════════════════════════════
//  5. 共享子组件
// ═══════════════════════════════════════════════════════════════

@Composable
private fun ErrorView(message: String, onRetry: () -> Unit) {
    val colors = AppColors.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative only, since the title text beside it carries the meaning.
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
        // clip comes before background so the tint follows the rounded corners. padding comes
        // after clickable so the padded area is tappable.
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
