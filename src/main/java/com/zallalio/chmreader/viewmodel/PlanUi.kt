/*
 * Immutable display values for one plan: its texts, an optional original price and badge, and a
 * price-loading flag.
 */
package com.zallalio.chmreader.viewmodel

data class PlanUi(
    val id: String,
    val title: String,
    val description: String,
    val priceText: String,
    val originalPriceText: String?,
    val badgeText: String?,
    val isPriceLoading: Boolean = false
)
