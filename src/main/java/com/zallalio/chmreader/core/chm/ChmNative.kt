/*
 * Loads the native chmreader library on first use and exposes its handle-based open, list, read
 * and close calls.
 */
package com.zallalio.chmreader.core.chm

object ChmNative {
    init {
        System.loadLibrary("chmreader")
    }

    external fun nativeOpen(path: String): Long
    external fun nativeEnumerateFiles(handle: Long): Array<String>?
    external fun nativeReadFile(handle: Long, path: String): ByteArray?
    external fun nativeClose(handle: Long)
}
