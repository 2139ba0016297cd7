/*
 * Library layout choices, each with a stored raw key. An unknown or null key falls back to LIST.
 */
package com.zallalio.chmreader.model

/**
 * 文档库列表布局方式
 */
enum class DocumentLibraryLayout(val raw: String, val displayName: String) {
    LIST("list", "列表视图"),
    GRID("grid", "宫格视图");

    companion object {
        fun fromRaw(raw: String?): DocumentLibraryLayout =
            entries.find { it.raw == raw } ?: LIST
    }
}
