/*
 * Holds one titled part of the agreement text as an ordered list of paragraphs.
 */
package com.zallalio.chmreader.ui.screens.subscription

internal data class AgreementSection(
    val title: String,
    val paragraphs: List<String>
)
