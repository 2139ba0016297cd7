/*
 * Fixed, fully opaque ARGB colors for the app: brand and status accents, gradient pairs and icon
 * tints used as they are, plus Light and Dark sets that Color.kt and Theme.kt place into
 * AppColorScheme and Material schemes by mode.
 */
package com.zallalio.chmreader.ui.theme

import androidx.compose.ui.graphics.Color

object AppPalette {
    val primary = Color(0xFF2563EB)
    val primaryLight = Color(0xFF3B82F6)
    val primaryDark = Color(0xFF1D4ED8)
    /**
     * Same values as LightTextSecondary and LightTextTertiary, but kept as separate values.
     */
    val Secondary = Color(0xFF64748B)
    val SecondaryLight = Color(0xFF94A3B8)

    val success = Color(0xFF22C55E)
    val warning = Color(0xFFF59E0B)
    val error = Color(0xFFEF4444)
    /**
     * info, iconBlue and primaryLight share one value, as do warning, gold and iconYellow;
     * changing one leaves the others as they are.
     */
    val info = Color(0xFF3B82F6)

    val premiumGradientStart = Color(0xFF4F46E5)
    val premiumGradientEnd = Color(0xFF7C3AED)
    val gold = Color(0xFFF59E0B)

    val proCardGradientStart = Color(0xFF2B5876)
    val proCardGradientEnd = Color(0xFF4E4376)

    val iconBlue = Color(0xFF3B82F6)
    val iconRed = Color(0xFFEF4444)
    val iconGreen = Color(0xFF22C55E)
    val iconYellow = Color(0xFFF59E0B)
    val iconPurple = Color(0xFF8B5CF6)
    val iconIndigo = Color(0xFF6366F1)

    val LightBackground = Color(0xFFF8FAFC)
    val LightCardBackground = Color(0xFFFFFFFF)
    val LightSurfaceBackground = Color(0xFFF1F5F9)
    val LightTextPrimary = Color(0xFF1E293B)
    val LightTextSecondary = Color(0xFF64748B)
    val LightTextTertiary = Color(0xFF94A3B8)
    val LightSeparator = Color(0xFFE2E8F0)
    val LightIconGray = Color(0xFF94A3B8)

    val DarkBackground = Color(0xFF0F172A)
    val DarkCardBackground = Color(0xFF1E293B)
    /**
     * Same value as DarkCardBackground, so in dark mode cards and surfaces look alike, unlike the
     * light set.
     */
    val DarkSurfaceBackground = Color(0xFF1E293B)
    val DarkTextPrimary = Color(0xFFF1F5F9)
    /**
     * DarkTextSecondary and DarkTextTertiary reuse LightTextTertiary and LightTextSecondary in
     * swapped order.
     */
    val DarkTextSecondary = Color(0xFF94A3B8)
    val DarkTextTertiary = Color(0xFF64748B)
    val DarkSeparator = Color(0xFF334155)
    val DarkIconGray = Color(0xFF64748B)
}
