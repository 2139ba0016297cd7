/*
 * Pairs a header label with a list of integer indices.
 */
package com.zallalio.chmreader.viewmodel

data class EncodingGroup(
    val header: String,
    val indices: List<Int>
)
