/*
 * Fixed corner radius steps, from 7dp up to 18dp, shared as standard sizes.
 */
package com.zallalio.chmreader.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 圆角标准化
object AppCornerRadius {
    val small: Dp = 7.dp
    val medium: Dp = 11.dp
    val large: Dp = 14.dp
    val extraLarge: Dp = 18.dp
}
