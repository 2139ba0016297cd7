/*
 * Lists the cover images, each with a stored raw key and a drawable. The display number is the
 * ordinal plus one, so only BOOK and FM1 are free.
 */
package com.zallalio.chmreader.model

import com.zallalio.chmreader.R

/**
 * 文档库封面样式。
 * 前两套封面免费可用，其余仅会员可用。
 */
enum class DocumentCoverStyle(val raw: String, val imageRes: Int) {
    BOOK("book", R.drawable.book),
    FM1("fm1", R.drawable.fm1),
    FM2("fm2", R.drawable.fm2),
    FM3("fm3", R.drawable.fm3),
    FM4("fm4", R.drawable.fm4),
    FM5("fm5", R.drawable.fm5),
    FM6("fm6", R.drawable.fm6),
    FM7("fm7", R.drawable.fm7),
    FM8("fm8", R.drawable.fm8),
    FM9("fm9", R.drawable.fm9);

    val displayNumber: Int get() = ordinal + 1
    val displayName: String get() = "封面$displayNumber"
    val requiresPro: Boolean get() = displayNumber > 2

    companion object {
        const val STORAGE_KEY = "documentCoverStyle"

        fun fromRaw(raw: String?): DocumentCoverStyle = entries.find { it.raw == raw } ?: BOOK

        /**
         * An unknown or null raw value becomes BOOK, and a paid style read for a non-member also
         * falls back to BOOK. For example, "fm3" without pro gives BOOK.
         */
        fun effectiveStyle(storedRaw: String?, isPro: Boolean): DocumentCoverStyle {
            val style = fromRaw(storedRaw)
            return if (style.requiresPro && !isPro) BOOK else style
        }
    }
}
