/*
 * Gives composable code access to the scheme provided through LocalAppColors.
 */
package com.zallalio.chmreader.ui.theme

import androidx.compose.runtime.Composable

object AppColors {
    val current: AppColorScheme
        /**
         * Reading the CompositionLocal here makes callers recompose when the provided scheme
         * changes.
         */
        @Composable get() = LocalAppColors.current
}
