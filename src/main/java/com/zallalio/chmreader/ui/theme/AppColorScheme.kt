/*
 * Groups the colors the UI draws with into one value. Brand, semantic, gradient and accent colors
 * default to AppPalette. Background, text, separator, icon gray and isDark have no defaults, so
 * every light or dark scheme must supply them.
 */
package com.zallalio.chmreader.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, a variant can be made with copy(), changing only the differing fields, and two
 * schemes compare equal field by field.
 */
data class AppColorScheme(
    val primary: Color = AppPalette.primary,
    val primaryLight: Color = AppPalette.primaryLight,
    val primaryDark: Color = AppPalette.primaryDark,
    // 背景
    val background: Color,
    val cardBackground: Color,
    val surfaceBackground: Color,
    // 文本
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val separator: Color,
    // 图标灰
    val iconGray: Color,
    // 语义
    val success: Color = AppPalette.success,
    val warning: Color = AppPalette.warning,
    val error: Color = AppPalette.error,
    val info: Color = AppPalette.info,
    val gold: Color = AppPalette.gold,
    // 渐变
    val premiumGradientStart: Color = AppPalette.premiumGradientStart,
    val premiumGradientEnd: Color = AppPalette.premiumGradientEnd,
    // 图标强调色
    val iconBlue: Color = AppPalette.iconBlue,
    val iconRed: Color = AppPalette.iconRed,
    val iconGreen: Color = AppPalette.iconGreen,
    val iconYellow: Color = AppPalette.iconYellow,
    val iconPurple: Color = AppPalette.iconPurple,
    val iconIndigo: Color = AppPalette.iconIndigo,
    // 是否深色模式
    val isDark: Boolean
)
