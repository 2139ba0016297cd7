package com.zallalio.chmreader.ui.screens.filelist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable UI components
internal object FileListScreenComposables {

    val importErrorText: @Composable () -> Unit = {
        Text("导入失败")
    }

    /**
     * Button labels take a RowScope receiver so they can be passed straight as a button's content
     * slot.
     */
    val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text("确定")
    }

    val importLimitReachedText: @Composable () -> Unit = {
        Text("导入次数已用完")
    }

    /**
     * The limit of three imports is written into this text only; it has to be kept in step by hand
     * with whatever count enforces it.
     */
    val freeLimitText: @Composable () -> Unit = {
        Text("免费版用户只能导入3个文档\n升级专业版解锁无限导入")
    }

    val upgradeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("升级专业版")
    }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val sortText: @Composable () -> Unit = {
        Text("排序")
    }

    /**
     * The icon has no content description because the "排序" text beside it already carries the
     * meaning for accessibility.
     */
    val sortIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SwapVert, contentDescription = null)
    }

    val chevronRightIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }

    val showText: @Composable () -> Unit = {
        Text("显示")
    }

    val gridIcon: @Composable () -> Unit = {
        Icon(Icons.Default.GridView, contentDescription = null)
    }

    /**
     * Same icon as chevronRightIcon, kept as a separate value for the second row.
     */
    val chevronRightIconSecond: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}
