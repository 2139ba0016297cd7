package com.zallalio.chmreader.ui.theme

// ── Light color scheme ──

val LightAppColors = AppColorScheme(
    background = AppPalette.LightBackground,
    cardBackground = AppPalette.LightCardBackground,
    surfaceBackground = AppPalette.LightSurfaceBackground,

    textPrimary = AppPalette.LightTextPrimary,
    textSecondary = AppPalette.LightTextSecondary,
    textTertiary = AppPalette.LightTextTertiary,

    separator = AppPalette.LightSeparator,
    iconGray = AppPalette.LightIconGray,

    isDark = false,
)

// ── Dark color scheme ──

val DarkAppColors = AppColorScheme(
    background = AppPalette.DarkBackground,
    cardBackground = AppPalette.DarkCardBackground,
    surfaceBackground = AppPalette.DarkSurfaceBackground,

    textPrimary = AppPalette.DarkTextPrimary,
    textSecondary = AppPalette.DarkTextSecondary,
    textTertiary = AppPalette.DarkTextTertiary,

    separator = AppPalette.DarkSeparator,
    iconGray = AppPalette.DarkIconGray,

    isDark = true,
)
