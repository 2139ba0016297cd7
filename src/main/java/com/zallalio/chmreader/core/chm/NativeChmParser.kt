/*
 * Implements the reader on top of ChmNative and holds one native handle, where zero means nothing
 * is open. open, list, read and close each run under one lock, and open releases any handle it
 * already holds. parseToc takes the first listed path ending in .hhc and decodes its bytes by
 * trying charsets in turn. It then passes the text to HhcParser.
 */
package com.zallalio.chmreader.core.chm

import com.zallalio.chmreader.model.TocItem
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlin.text.Charsets

class NativeChmParser : ChmParser {

    private var handle: Long = 0
    private val lock = Any()

    override fun open(filePath: String): Boolean {
        synchronized(lock) {
            closeLocked()
            val file = File(filePath)
            // A missing file returns false without a native call, and any earlier handle has
            // already been closed.
            if (!file.exists()) return false
            handle = ChmNative.nativeOpen(filePath)
            return handle != 0L
        }
    }

    override fun enumerateFiles(): List<String> {
        synchronized(lock) {
            if (handle == 0L) return emptyList()
            val result = ChmNative.nativeEnumerateFiles(handle)
            return result?.toList() ?: emptyList()
        }
    }

    override fun readFileContent(path: String): ByteArray? {
        synchronized(lock) {
            if (handle == 0L || path.isEmpty()) return null
            // Adds a leading slash, so "a.hhc" is read as "/a.hhc".
            val normalized = if (path.startsWith("/")) path else "/$path"
            return ChmNative.nativeReadFile(handle, normalized)
        }
    }

    override fun parseToc(): List<TocItem> {
        val files = enumerateFiles()
        // Lowercasing lets names ending in ".HHC" match.
        val hhcPath = files.firstOrNull { it.lowercase().endsWith(".hhc") }
            ?: return emptyList()
        val data = readFileContent(hhcPath) ?: return emptyList()
        val content = decodeContent(data)
        return HhcParser.parse(content)
    }

    override fun close() {
        synchronized(lock) {
            closeLocked()
        }
    }

    private fun closeLocked() {
        if (handle != 0L) {
            ChmNative.nativeClose(handle)
            handle = 0L
        }
    }

    private fun decodeContent(data: ByteArray): String {
        // A decoder from newDecoder throws on malformed input, so invalid UTF-8 falls through to
        // the next charset. ISO-8859-1 accepts any byte, so the ASCII line below runs only if none
        // of these charsets can be loaded.
        val encodings = listOf("UTF-8", "GB18030", "windows-1252", "ISO-8859-1")
        for (enc in encodings) {
            try {
                return Charset.forName(enc).newDecoder().decode(ByteBuffer.wrap(data)).toString()
            } catch (_: Throwable) {
                continue
            }
        }
        return String(data, Charsets.US_ASCII)
    }
}
