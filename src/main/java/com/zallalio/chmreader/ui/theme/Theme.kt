/*
 * Wraps content in the app's theme: one darkTheme flag, which defaults to the system setting,
 * picks both an AppColorScheme published through LocalAppColors and a matching Material 3 scheme,
 * and ripples are turned off for everything inside.
 */
package com.zallalio.chmreader.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * A static local: a composable that reads it outside ChmReaderTheme gets LightAppColors, and a new
 * value recomposes the whole provided subtree.
 */
val LocalAppColors = staticCompositionLocalOf { LightAppColors }

// ── Material 3 color schemes ──

private val LightMaterialScheme = lightColorScheme(
    primary = AppPalette.primary,
    onPrimary = Color.White,
    background = AppPalette.LightBackground,
    onBackground = AppPalette.LightTextPrimary,
    surface = AppPalette.LightCardBackground,
    onSurface = AppPalette.LightTextPrimary,
    error = AppPalette.error,
)

/**
 * Only these seven roles come from AppPalette; the rest keep darkColorScheme defaults, as in the
 * light scheme.
 */
private val DarkMaterialScheme = darkColorScheme(
    primary = AppPalette.primary,
    onPrimary = Color.White,
    background = AppPalette.DarkBackground,
    onBackground = AppPalette.DarkTextPrimary,
    surface = AppPalette.DarkCardBackground,
    onSurface = AppPalette.DarkTextPrimary,
    error = AppPalette.error,
)

@Composable
fun ChmReaderTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val appColors = if (darkTheme) DarkAppColors else LightAppColors
    val materialScheme = if (darkTheme) DarkMaterialScheme else LightMaterialScheme

    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = materialScheme,
        ) {
            // Provided inside MaterialTheme so content sees null, which stops Material 3
            // components from drawing ripples.
            CompositionLocalProvider(
                LocalRippleConfiguration provides null,
            ) {
                content()
            }
        }
    }
}
