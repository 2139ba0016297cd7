/*
 * Models one library document. fileType comes from the path's extension and falls back to CHM when
 * the extension is missing or unknown, and the size and last-read time are formatted for display.
 */
package com.zallalio.chmreader.model

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 文档文件数据模型
 */
data class ChmFile(
    val id: String,
    val name: String,
    val filePath: String,
    val size: Double,
    val lastRead: Date?,
    val isFavorite: Boolean = false
) {
    val fileType: DocumentFileType =
        DocumentFileType.fromExtension(filePath.substringAfterLast('.', "")) ?: DocumentFileType.CHM

    val formattedSize: String get() = String.format(Locale.getDefault(), "%.1f MB", size)

    val formattedLastRead: String get() {
        val last = lastRead ?: return "从未阅读"
        val now = Calendar.getInstance()
        val lastCal = Calendar.getInstance().apply { time = last }
        // Whole days by integer division. Example: a read 2 hours ago across midnight gives 0 days
        // but a different DAY_OF_YEAR, so it falls through to the yesterday branch.
        val daysAgo = ((now.timeInMillis - lastCal.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()

        return when {
            daysAgo <= 0 && now.get(Calendar.DAY_OF_YEAR) == lastCal.get(Calendar.DAY_OF_YEAR) ->
                "今天 ${DateFormat.getTimeInstance(DateFormat.SHORT).format(last)}"
            daysAgo <= 1 -> "昨天"
            daysAgo < 7 -> "${daysAgo}天前"
            else -> DateFormat.getDateInstance(DateFormat.SHORT).format(last)
        }
    }
}
