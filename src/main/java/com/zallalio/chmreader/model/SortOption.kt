/*
 * Fields the library can be sorted by, each with its display label.
 */
package com.zallalio.chmreader.model

/**
 * 排序选项
 */
enum class SortOption(val displayName: String) {
    NAME("名称"),
    DATE("时间"),
    SIZE("大小")
}
