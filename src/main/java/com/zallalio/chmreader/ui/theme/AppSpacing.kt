/*
 * A spacing scale of eight dp steps, from xxs at 4 to xxxl at 36.
 */
package com.zallalio.chmreader.ui.theme

import androidx.compose.ui.unit.dp

object AppSpacing {
    val xxs = 4.dp
    val xs = 7.dp
    val sm = 11.dp
    val md = 14.dp
    val lg = 18.dp
    val xl = 22.dp
    val xxl = 28.dp
    val xxxl = 36.dp
}
