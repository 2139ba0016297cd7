/*
 * Holds the reading state for one CHM or TXT document and exposes it to the UI as an immutable
 * ReaderUiState through a StateFlow. setup records the file and calls loadContent, which branches:
 * the TXT path decodes the whole file into one HTML page, and the CHM path opens the archive,
 * builds a table of contents and navigates to its first page. Loads run on the IO dispatcher and
 * publish on Main, bumping contentVersion every time. The raw bytes of the shown page are kept, so
 * a chosen encoding can re-decode them without reading again. Free users are limited to the first
 * pages of the flattened table of contents and to a subset of encodings.
 */
package com.zallalio.chmreader.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zallalio.chmreader.core.chm.ChmParser
import com.zallalio.chmreader.data.repository.FileService
import com.zallalio.chmreader.data.service.SubscriptionManager
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.model.DocumentFileType
import com.zallalio.chmreader.model.TocItem

import java.io.File
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.Charset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 免费用户的页数上限 */
private const val FREE_USER_PAGE_LIMIT = 5

class ReaderViewModel : ViewModel() {

    /**
     * Every state change goes through update/copy, so collectors always see a whole new snapshot.
     */
    private val _uiState = MutableStateFlow(ReaderUiState())
    val uiState: StateFlow<ReaderUiState> = _uiState.asStateFlow()

    /**
     * Set only by setup; loadContent, toggleFavorite and both load paths do nothing useful until
     * it is set.
     */
    private var currentFile: ChmFile? = null
    private val chmParser = ChmParser.create()
    /**
     * Cache of pages decoded in automatic mode, keyed by the page URL exactly as passed in,
     * fragment included.
     */
    private val fileContents = mutableMapOf<String, String>()
    /**
     * Undecoded bytes of the page on screen; null after a cache hit, which makes switchToEncoding
     * reload from the archive instead.
     */
    private var currentPageData: ByteArray? = null

    /**
     * Read fresh on each access, so page and encoding gating follow the current subscription
     * value.
     */
    val isPro: Boolean
        get() = SubscriptionManager.isPro.value

    /**
     * A file with exactly this name skips the free page limit.
     */
    val isSampleFile: Boolean
        get() = currentFile?.name == "Sample.chm"

    /**
     * currentFile must be assigned before loadContent, which reads it.
     */
    fun setup(file: ChmFile) {
        currentFile = file
        _uiState.update {
            it.copy(
                isFavorite = file.isFavorite,
                isTxtFile = file.fileType == DocumentFileType.TXT
            )
        }
        FileService.updateLastReadTime(file.name)
        loadContent()
    }

    fun loadContent() {
        val file = currentFile ?: run {
            _uiState.update { it.copy(errorMessage = "未提供有效的CHM文件") }
            return
        }

        // Raises the loading flag and clears any old error before either load path starts.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }

        if (file.fileType == DocumentFileType.TXT) {
            loadTxtContent()
        } else {
            loadChmContent()
        }
    }

    // MARK: - TXT File Handling

    private fun loadTxtContent() {
        val file = currentFile ?: return
        // The whole file is read into memory and decoded off the main thread; only the state
        // update hops back to Main.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val data = File(file.filePath).readBytes()
                val decoded = decodeTxtContent(data)
                val html = convertTxtToHtml(decoded)
                withContext(Dispatchers.Main) {
                    // Keeps the raw bytes so switchToEncoding can re-decode this text in place.
                    currentPageData = data
                    _uiState.update {
                        // A single TOC entry whose URL equals currentPage gives allPages one page,
                        // so getCurrentPageIndex returns 0.
                        it.copy(
                            isLoading = false,
                            content = html,
                            currentPage = file.name,
                            toc = listOf(TocItem(title = file.name, url = file.name)),
                            contentVersion = it.contentVersion + 1
                        )
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isLoading = false, errorMessage = "读取文件失败: ${e.message}") }
                }
            }
        }
    }

    /**
     * Returns the first charset that decodes strictly; UTF-8 goes first because invalid UTF-8
     * sequences make it fail, letting GBK-style bytes fall through to GB18030.
     */
    private fun decodeTxtContent(data: ByteArray): String {
        val encodings = listOf("UTF-8", "GB18030", "Big5", "windows-1252", "ISO-8859-1")

        for (name in encodings) {
            tryDecodeStrict(data, name)?.let { return it }
        }

        return String(data, Charsets.UTF_8)
    }

    private fun convertTxtToHtml(text: String): String {
        // Ampersands are escaped first so the entities added next are not escaped again; for
        // example a<b becomes a&lt;b, not a&amp;lt;b.
        val escaped = text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("\n", "<br>")

        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body {
                        font-family: sans-serif;
                        line-height: 1.8;
                        padding: 16px;
                        word-wrap: break-word;
                        white-space: pre-wrap;
                    }
                    @media (prefers-color-scheme: dark) {
                        body { background-color: #000; color: #fff; }
                    }
                </style>
            </head>
            <body>
                $escaped
            </body>
            </html>
        """.trimIndent()
    }

    // MARK: - CHM File Handling

    private fun loadChmContent() {
        val file = currentFile ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // A failed open ends the load with an error and no TOC.
            if (!chmParser.open(file.filePath)) {
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(isLoading = false, errorMessage = "无法打开CHM文件") }
                }
                return@launch
            }

            val tocItems: List<TocItem>
            val firstPage: String?

            val hhcItems = chmParser.parseToc()
            // With no parsed table of contents, the TOC is built from every .htm/.html entry in
            // the archive.
            if (hhcItems.isEmpty()) {
                val allFiles = chmParser.enumerateFiles()
                val htmlFiles = allFiles.filter {
                    val ext = it.lowercase()
                    ext.endsWith(".htm") || ext.endsWith(".html")
                }

                // Picks by substring in enumeration order, preferring index, then default, then
                // contents, then any HTML file; a name like reindex.htm also matches index.
                firstPage = htmlFiles.firstOrNull { it.lowercase().contains("index") }
                    ?: htmlFiles.firstOrNull { it.lowercase().contains("default") }
                    ?: htmlFiles.firstOrNull { it.lowercase().contains("contents") }
                    ?: htmlFiles.firstOrNull()

                // Entries are sorted by lowercased file name; the title drops the folder and
                // extension and turns _ and - into spaces, so docs/Getting_Started-Guide.HTML
                // shows as Getting Started Guide.
                tocItems = htmlFiles.sortedBy { it.substringAfterLast('/').lowercase() }.map { url ->
                    val fn = url.substringAfterLast('/').replace(Regex("\\.html?$", RegexOption.IGNORE_CASE), "")
                    TocItem(title = fn.replace('_', ' ').replace('-', ' '), url = url)
                }
            } else {
                tocItems = hhcItems
                // Uses the first non-empty URL found depth-first, so a parent with no link yields
                // its first linked descendant.
                firstPage = findFirstPageInToc(hhcItems)
            }

            withContext(Dispatchers.Main) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        toc = tocItems
                    )
                }

                // navigateToPage runs after the TOC is published, so page indices are computed
                // against the new list.
                if (firstPage != null && firstPage.isNotEmpty()) {
                    navigateToPage(firstPage)
                } else {
                    _uiState.update { it.copy(errorMessage = "未找到可显示的HTML文件") }
                }
            }
        }
    }

    /**
     * Depth-first, preorder: a node's own URL wins over its children, and earlier siblings win
     * over later ones.
     */
    private fun findFirstPageInToc(items: List<TocItem>): String? {
        for (item in items) {
            if (item.url.isNotEmpty()) return item.url
            val childPage = findFirstPageInToc(item.children)
            if (childPage != null) return childPage
        }
        return null
    }

    // MARK: - Page Navigation

    val allPages: List<TocItem>
        get() {
            // Rebuilt from the current TOC on each access; the order here defines every page index
            // used for gating and paging.
            val list = mutableListOf<TocItem>()
            collectAllPages(list, _uiState.value.toc)
            return list
        }

    /**
     * Items without a URL are skipped but their children are still visited.
     */
    private fun collectAllPages(list: MutableList<TocItem>, items: List<TocItem>) {
        for (item in items) {
            if (item.url.isNotEmpty()) {
                list.add(item)
            }
            collectAllPages(list, item.children)
        }
    }

    /**
     * With the limit of 5, a free user reaches indices 0 through 4; Pro or the sample file reaches
     * all.
     */
    fun canAccessPage(index: Int): Boolean {
        return isPro || isSampleFile || index < freePageLimit
    }

    fun canAccessPage(url: String): Boolean {
        val index = allPages.indexOfFirst { it.url == url }
        // A URL missing from the flattened TOC is not gated.
        if (index < 0) return true
        return canAccessPage(index)
    }

    fun getCurrentPageIndex(): Int {
        val url = _uiState.value.currentPage
        // An empty current page reports -1, which disables both paging directions.
        if (url.isEmpty()) return -1
        return allPages.indexOfFirst { it.url == url }
    }

    val canGoToPreviousPage: Boolean
        get() = getCurrentPageIndex() > 0

    val canGoToNextPage: Boolean
        get() {
            val index = getCurrentPageIndex()
            // With 6 pages at index 4, index+1 is 5 and 5 < 5 fails, so this is false for a free
            // user while nextPageRequiresPro is true.
            return index >= 0 && index < allPages.size - 1 && canAccessPage(index + 1)
        }

    val nextPageRequiresPro: Boolean
        get() {
            if (isSampleFile) return false
            val index = getCurrentPageIndex()
            return index >= 0 && index < allPages.size - 1 && !canAccessPage(index + 1)
        }

    fun goToPreviousPage() {
        val index = getCurrentPageIndex()
        // Index 0 or unknown (-1) has no previous page.
        if (index <= 0) return
        navigateToPage(allPages[index - 1].url)
    }

    fun goToNextPage() {
        val index = getCurrentPageIndex()
        // Bounds only; the access check for the next page lives in canGoToNextPage.
        if (index < 0 || index >= allPages.size - 1) return
        navigateToPage(allPages[index + 1].url)
    }

    /**
     * Index 0 is automatic mode, whose charsetName is null; any other index forces that entry's
     * charset for the new page.
     */
    fun navigateToPage(pageUrl: String) {
        val encodingIndex = _uiState.value.currentEncodingIndex
        if (encodingIndex != 0) {
            val encoding = supportedEncodings[encodingIndex]
            loadPageContent(pageUrl, encoding.charsetName)
        } else {
            loadPageContent(pageUrl)
        }
    }

    fun loadPageContent(pageUrl: String, forceCharset: String? = null) {
        // currentPage is set before the load starts, so paging and TOC highlighting move at once
        // even while content is loading.
        _uiState.update { it.copy(currentPage = pageUrl) }

        val cleanedUrl = cleanPageUrl(pageUrl)

        // Check cache (only when no forced charset)
        if (forceCharset == null) {
            // The cache is consulted only in automatic mode, and forced-charset results are never
            // written to it, so it only ever holds automatically decoded pages.
            fileContents[pageUrl]?.let { cached ->
                // Raw bytes of a cached page are not kept; an encoding switch reloads them
                currentPageData = null
                _uiState.update { it.copy(content = cached, contentVersion = it.contentVersion + 1) }
                return
            }
        }

        viewModelScope.launch(Dispatchers.IO) {
            val data = tryLoadContent(cleanedUrl)

            if (data != null) {
                val content = if (forceCharset != null) {
                    // If the forced charset fails strict decoding, falls back to the automatic
                    // detection.
                    tryDecodeStrict(data, forceCharset) ?: decodeHtmlContent(data)
                } else {
                    decodeHtmlContent(data)
                }
                if (forceCharset == null) {
                    fileContents[pageUrl] = content
                }
                withContext(Dispatchers.Main) {
                    // Raw bytes are stored with the content so a later encoding switch can
                    // re-decode them.
                    currentPageData = data
                    _uiState.update { it.copy(content = content, contentVersion = it.contentVersion + 1) }
                }
            } else {
                withContext(Dispatchers.Main) {
                    // A missing page still bumps contentVersion and shows an error page instead of
                    // leaving the previous content.
                    val notFoundHtml = "<html><body><h1>无法加载内容</h1><p>无法读取页面 $pageUrl</p></body></html>"
                    _uiState.update { it.copy(content = notFoundHtml, contentVersion = it.contentVersion + 1) }
                }
            }
        }
    }

    // Reads an embedded resource from the CHM file; not available for TXT files
    fun readResource(path: String): ByteArray? {
        // Runs on the caller's thread; TXT documents have no embedded resources, so null is
        // returned.
        if (_uiState.value.isTxtFile) return null
        val cleanedPath = cleanPageUrl(path)
        return tryLoadContent(cleanedPath)
    }

    // MARK: - Helpers

    private fun cleanPageUrl(url: String): String {
        // Drops the fragment and percent-decodes, so page%20one.htm#sec becomes page one.htm;
        // URLDecoder also turns + into a space.
        val cleaned = url.substringBefore('#')
        return try {
            // Malformed percent escapes make decode throw, in which case the undecoded path is
            // used.
            URLDecoder.decode(cleaned, "UTF-8")
        } catch (e: Throwable) {
            cleaned
        }
    }

    private fun tryLoadContent(cleanedUrl: String): ByteArray? {
        val variations = mutableListOf(cleanedUrl)
        if (!cleanedUrl.startsWith("/")) variations.add("/$cleanedUrl")
        if (cleanedUrl.startsWith("/")) variations.add(cleanedUrl.drop(1))
        val lower = cleanedUrl.lowercase()
        if (lower != cleanedUrl) {
            variations.add(lower)
            if (!lower.startsWith("/")) variations.add("/$lower")
        }

        // Returns the first variant the archive can read, so the given spelling wins over the
        // lowercase one.
        for (candidate in variations.distinct()) {
            chmParser.readFileContent(candidate)?.let { return it }
        }
        return null
    }

    fun switchToEncoding(index: Int) {
        if (index < 0 || index >= supportedEncodings.size) return
        // Out-of-range indices and, for non-Pro users, paid encodings are ignored without changing
        // state.
        if (!isPro && !isEncodingFree(index)) return

        val encoding = supportedEncodings[index]
        _uiState.update { it.copy(currentEncodingIndex = index, currentEncodingName = encoding.name) }

        // Evicts the current page so returning to it later re-decodes instead of showing the old
        // decoding.
        fileContents.remove(_uiState.value.currentPage)

        // No raw bytes, after a cache hit or before the first load finishes, means the page is
        // loaded again from its source.
        val data = currentPageData
        if (data == null) {
            if (_uiState.value.isTxtFile) {
                loadTxtContent()
            } else {
                loadPageContent(_uiState.value.currentPage, encoding.charsetName)
            }
            return
        }

        // Index 0 has a null charsetName, so automatic detection runs; a forced charset that fails
        // strict decoding also falls back to it.
        val content = if (_uiState.value.isTxtFile) {
            val decoded = encoding.charsetName?.let {
                tryDecodeStrict(data, it)
            } ?: decodeTxtContent(data)
            convertTxtToHtml(decoded)
        } else {
            encoding.charsetName?.let { tryDecodeStrict(data, it) } ?: decodeHtmlContent(data)
        }

        _uiState.update { it.copy(content = content, contentVersion = it.contentVersion + 1) }
    }

    /**
     * A charset declared in the HTML is tried first; if it is absent, unknown or fails strict
     * decoding, the common list is tried in order.
     */
    private fun decodeHtmlContent(data: ByteArray): String {
        // First try to detect encoding from HTML meta tags
        detectEncodingFromHtml(data)?.let { charset ->
            tryDecodeStrict(data, charset)?.let { return it }
        }

        // Fallback: auto-detect by trying common encodings
        // UTF-8 strict decoder naturally fails on non-UTF-8 data
        val commonEncodings = listOf(
            "UTF-8",
            "GB18030",
            "Big5",
            "windows-1252",
            "ISO-8859-1"
        )

        for (name in commonEncodings) {
            tryDecodeStrict(data, name)?.let { return it }
        }

        // Last resort
        return String(data, Charsets.UTF_8)
    }

    /**
     * Reads at most the first 2048 bytes as ISO-8859-1, which maps every byte to one character, so
     * the scan never fails on unknown encodings.
     */
    private fun detectEncodingFromHtml(data: ByteArray): String? {
        val prefix = String(data, 0, minOf(data.size, 2048), Charsets.ISO_8859_1)
            .lowercase()

        // The first pattern that matches decides: charset= is checked before encoding=, and if its
        // name is unmapped the result is null without trying the second.
        val patterns = listOf(
            Regex("charset=\"?([^\"\\s>;]+)"),
            Regex("encoding=\"?([^\"\\s>;]+)")
        )

        for (pattern in patterns) {
            val match = pattern.find(prefix)
            if (match != null) {
                // For <meta charset="gbk"> this captures gbk, which charsetFromName maps to
                // GB18030.
                val charsetName = match.groupValues[1].trim('"', '\'', ' ')
                return charsetFromName(charsetName)
            }
        }
        return null
    }

    private fun charsetFromName(charset: String): String? {
        // Names are lowercased with -, _ and spaces removed before matching, so Shift_JIS,
        // shift-jis and SJIS all reach Shift_JIS; GB2312 and GBK both map to GB18030.
        return when (charset.lowercase().replace("-", "").replace("_", "").replace(" ", "")) {
            "gb2312", "gbk", "xgbk", "csgb2312" -> "GB18030"
            "gb18030" -> "GB18030"
            "big5", "csbig5" -> "Big5"
            "big5hkscs", "big5hkscs1999" -> "Big5-HKSCS"
            "utf8", "utf8bom" -> "UTF-8"
            "shiftjis", "sjis", "csshiftjis", "xsjis", "mskanji" -> "Shift_JIS"
            "iso2022jp", "csiso2022jp" -> "ISO-2022-JP"
            "eucjp", "xeucjp" -> "EUC-JP"
            "euckr", "ksc5601", "ksx1001", "cseuckr" -> "EUC-KR"
            "latin1", "iso88591", "isolatin1", "csisolatin1", "l1" -> "ISO-8859-1"
            "latin2", "iso88592", "isolatin2", "l2" -> "ISO-8859-2"
            "cp1252", "windows1252", "xcp1252" -> "windows-1252"
            "macroman", "macintosh", "xmacroman" -> "x-MacRoman"
            "cp1256", "windows1256" -> "windows-1256"
            "arabic", "iso88596" -> "ISO-8859-6"
            "cp1255", "windows1255" -> "windows-1255"
            "hebrew", "iso88598" -> "ISO-8859-8"
            "cp1253", "windows1253" -> "windows-1253"
            "greek", "greek8", "iso88597" -> "ISO-8859-7"
            "cp1251", "windows1251" -> "windows-1251"
            "cyrillic", "iso88595" -> "ISO-8859-5"
            "koi8r", "cskoi8r" -> "KOI8-R"
            "koi8u" -> "KOI8-U"
            "cp1250", "windows1250" -> "windows-1250"
            "ascii", "usascii", "iso646", "ansi" -> "US-ASCII"
            "tis620", "cp874", "windows874", "iso885911" -> "x-windows-874"
            else -> null
        }
    }

    // MARK: - Encoding Detection

    private fun tryDecodeStrict(data: ByteArray, charsetName: String): String? {
        // Unknown charset names and undecodable bytes both yield null rather than an exception.
        return try {
            val charset = Charset.forName(charsetName)
            // A fresh decoder reports malformed or unmappable input instead of substituting, so
            // decode throws on bytes that do not fit this charset.
            val decoder = charset.newDecoder()
            decoder.decode(ByteBuffer.wrap(data)).toString()
        } catch (e: Throwable) {
            null
        }
    }

    // MARK: - Actions

    fun toggleFavorite() {
        val file = currentFile ?: return
        // The new value is derived from the current state, then shown and persisted together.
        val newVal = !_uiState.value.isFavorite
        _uiState.update { it.copy(isFavorite = newVal) }
        FileService.toggleFavorite(file.name, newVal)
    }

    fun toggleToc() {
        _uiState.update { it.copy(isShowingToc = !it.isShowingToc) }
    }

    fun setShowingToc(showing: Boolean) {
        _uiState.update { it.copy(isShowingToc = showing) }
    }

    fun toggleTocItemExpanded(item: TocItem) {
        _uiState.update {
            val expanded = it.expandedTocIds.toMutableSet()
            // add returns false when the ID is already present, which turns the add into a remove,
            // so each call flips the item's expansion.
            if (!expanded.add(item.id)) expanded.remove(item.id)
            it.copy(expandedTocIds = expanded)
        }
    }

    // MARK: - Data

    val freePageLimit: Int
        get() = FREE_USER_PAGE_LIMIT

    /**
     * Positions are the indices stored in currentEncodingIndex and listed in freeEncodingIndices
     * and encodingGroups; reordering entries breaks both. Index 0 must stay the automatic entry
     * with a null charset.
     */
    val supportedEncodings: List<EncodingOption> = listOf(
        EncodingOption("自动", null),
        EncodingOption("UTF-8", "UTF-8"),
        EncodingOption("GBK", "GB18030"),
        EncodingOption("GB18030", "GB18030"),
        EncodingOption("GB2312", "GB18030"),
        EncodingOption("BIG5", "Big5"),
        EncodingOption("BIG5-HKSCS", "Big5-HKSCS"),
        EncodingOption("ISO-8859-1", "ISO-8859-1"),
        EncodingOption("Mac Roman", "x-MacRoman"),
        EncodingOption("Shift-JIS", "Shift_JIS"),
        EncodingOption("ISO-2022-JP", "ISO-2022-JP"),
        EncodingOption("EUC-JP", "EUC-JP"),
        EncodingOption("EUC-KR", "EUC-KR"),
        EncodingOption("ISO-8859-6", "ISO-8859-6"),
        EncodingOption("Win-1256", "windows-1256"),
        EncodingOption("ISO-8859-8", "ISO-8859-8"),
        EncodingOption("Win-1255", "windows-1255"),
        EncodingOption("ISO-8859-7", "ISO-8859-7"),
        EncodingOption("Win-1253", "windows-1253"),
        EncodingOption("ISO-8859-5", "ISO-8859-5"),
        EncodingOption("KOI8-R", "KOI8-R"),
        EncodingOption("Win-1251", "windows-1251"),
        EncodingOption("KOI8-U", "KOI8-U"),
        EncodingOption("Win-874", "x-windows-874"),
        EncodingOption("ISO-8859-2", "ISO-8859-2"),
        EncodingOption("Win-1250", "windows-1250"),
        EncodingOption("US-ASCII", "US-ASCII")
    )

    /**
     * Free indices are automatic, UTF-8, GBK, ISO-8859-1 and US-ASCII.
     */
    private val freeEncodingIndices: Set<Int> = setOf(0, 1, 2, 7, 26)

    fun isEncodingFree(index: Int): Boolean {
        return freeEncodingIndices.contains(index)
    }

    /**
     * Groups list positions in supportedEncodings, and the first group has an empty title and
     * holds only the automatic entry.
     */
    val encodingGroups: List<EncodingGroup> = listOf(
        EncodingGroup("", listOf(0)),
        EncodingGroup("Unicode", listOf(1)),
        EncodingGroup("简体中文", listOf(2, 3, 4)),
        EncodingGroup("繁体中文", listOf(5, 6)),
        EncodingGroup("西文", listOf(7, 8, 26)),
        EncodingGroup("日文", listOf(9, 10, 11)),
        EncodingGroup("韩文", listOf(12)),
        EncodingGroup("阿拉伯文", listOf(13, 14)),
        EncodingGroup("希伯来文", listOf(15, 16)),
        EncodingGroup("希腊文", listOf(17, 18)),
        EncodingGroup("西里尔文", listOf(19, 20, 21, 22)),
        EncodingGroup("泰文", listOf(23)),
        EncodingGroup("中欧", listOf(24, 25))
    )

    /**
     * Closes the parser opened by loadChmContent when the ViewModel is destroyed.
     */
    override fun onCleared() {
        chmParser.close()
        super.onCleared()
    }
}
