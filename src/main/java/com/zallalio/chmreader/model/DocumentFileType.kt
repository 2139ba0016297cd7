/*
 * Maps the chm and txt extensions to file types. Matching lowercases the input, so "TXT" gives TXT
 * and any other extension gives null.
 */
package com.zallalio.chmreader.model

/**
 * 支持的文档格式：chm / txt。
 */
enum class DocumentFileType(val ext: String) {
    CHM("chm"),
    TXT("txt");

    companion object {
        /** 支持的扩展名 */
        val supportedExtensions: List<String> = entries.map { it.ext }

        fun fromExtension(ext: String): DocumentFileType? =
            entries.find { it.ext == ext.lowercase() }
    }
}
