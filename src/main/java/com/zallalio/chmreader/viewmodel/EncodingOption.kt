/*
 * Pairs a display name with a charset name that may be null.
 */
package com.zallalio.chmreader.viewmodel

data class EncodingOption(
    val name: String,
    val charsetName: String?
)
