package com.zallalio.chmreader.model

import java.util.UUID

/**
 * CHM 目录项数据模型
 */
data class TocItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val url: String,
    val level: Int = 0,
    val children: MutableList<TocItem> = mutableListOf()
) {
    /**
     * 检查是否有子项
     */
    val hasChildren: Boolean
        get() = children.isNotEmpty()
}
