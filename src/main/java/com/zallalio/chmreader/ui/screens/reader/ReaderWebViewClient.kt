/*
 * Serves pages whose host is chm.local from the bytes that readResource returns, and sends clicks
 * on links to onLinkClick instead of letting the WebView navigate. Both overrides rely on the same
 * host check.
 */
package com.zallalio.chmreader.ui.screens.reader

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

/**
 * 阅读器 WebViewClient:拦截主机为 `chm.local` 的请求并通过提供的 [readResource]
 * 函数返回内容;内部链接交给 [onLinkClick] 处理。
 */
class ReaderWebViewClient internal constructor(
    private val onLinkClick: (String) -> Unit,
    private val readResource: (String) -> ByteArray?
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        // 外部 http/https 链接交给 WebView 自行加载
        if (uri.host != "chm.local" && uri.scheme in listOf("http", "https")) {
            // Only http/https links to other hosts load normally; other schemes, such as mailto,
            // still go to onLinkClick.
            return false
        }
        // 内部链接交给 onLinkClick 处理
        onLinkClick(uri.path ?: return true)
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val uri = request?.url ?: return null
        if (uri.host != "chm.local") return null
        val path = uri.path ?: return null
        // Returning null here leaves the request to the WebView's default loading.
        val data = readResource(path) ?: return null
        val mime = guessMimeType(path)
        // Non-text types get a null encoding.
        val enc = if (mime.startsWith("text/")) "UTF-8" else null
        return WebResourceResponse(mime, enc, ByteArrayInputStream(data))
    }
}
