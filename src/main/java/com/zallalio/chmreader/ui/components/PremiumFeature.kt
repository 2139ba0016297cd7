package com.zallalio.chmreader.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon and label pair for one premium feature; private, so only this file can build one.
 */
private data class PremiumFeature(val icon: ImageVector, val name: String)
