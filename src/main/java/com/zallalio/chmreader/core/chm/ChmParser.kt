/*
 * Contract for an archive reader: open it, then list, read or build the contents tree, then close
 * it; create returns the native implementation.
 */
package com.zallalio.chmreader.core.chm

import com.zallalio.chmreader.model.TocItem

interface ChmParser {
    fun open(filePath: String): Boolean
    fun enumerateFiles(): List<String>
    fun readFileContent(path: String): ByteArray?
    fun parseToc(): List<TocItem>
    fun close()

    companion object {
        fun create(): ChmParser = NativeChmParser()
    }
}
