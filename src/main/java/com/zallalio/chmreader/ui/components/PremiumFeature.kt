package com.zallalio.chmreader.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon and label pair for one premium feature, for the premium banner cards.
 */
internal data class PremiumFeature(val icon: ImageVector, val name: String)
