package com.zallalio.chmreader.ui.screens.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda lives in this object so every use shares one instance instead of allocating a new
 * one per call.
 */
internal object ComposableSingletonsReaderScreen {
    val `lambda-1`: @Composable () -> Unit = {
        Text(
            text = "专业版功能"
        )
    }

    val `lambda-2`: @Composable () -> Unit = {
        Text(
            text = "免费版用户只能访问每个文档的前5个页面\n升级专业版解锁全部内容"
        )
    }

    /**
     * The RowScope receiver lets these two be passed where a Row-scoped slot is expected.
     */
    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(
            text = "升级专业版"
        )
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消"
        )
    }
}
