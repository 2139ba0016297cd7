/*
 * Sort direction choices, each with its display label.
 */
package com.zallalio.chmreader.model

/**
 * 排序顺序
 */
enum class SortOrder(val displayName: String) {
    ASCENDING("升序"),
    DESCENDING("降序")
}
