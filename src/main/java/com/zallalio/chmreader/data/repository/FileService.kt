/*
 * Manages documents stored in a private "documents" folder under filesDir, along with their
 * favorite and last-read state, which AppPreferences keeps by file name. init must run before
 * anything else, because every other method reads appContext. Files arrive through importFile from
 * a content Uri, or through copySampleFileIfNeeded from the assets. They are listed by extension
 * and wrapped as ChmFile objects. Deleting a file also clears its stored preferences, and the
 * cache helpers measure or empty cacheDir.
 */
package com.zallalio.chmreader.data.repository

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.zallalio.chmreader.data.prefs.AppPreferences
import com.zallalio.chmreader.model.ChmFile
import com.zallalio.chmreader.model.DocumentFileType
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.UUID

object FileService {
    /**
     * Set by init; any access before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    const val SAMPLE_FILE_NAME = "Sample.chm"

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * The folder is created on demand on every call, and the result of mkdirs is ignored.
     */
    fun getDocumentsDirectory(): File =
        File(appContext.filesDir, "documents").also {
            if (!it.exists()) it.mkdirs()
        }

    /**
     * listFiles returns null if the folder can't be read, which yields an empty list; the
     * extension match ignores case, so "Guide.CHM" is included.
     */
    fun getAllSupportedFiles(): List<File> =
        getDocumentsDirectory().listFiles()
            ?.filter { it.extension.lowercase() in DocumentFileType.supportedExtensions }
            ?: emptyList()

    fun createChmFile(file: File, lastReadDate: Date? = null): ChmFile {
        val name = file.name
        val storedMs = AppPreferences.getLastRead(name)
        // An explicit date wins; otherwise a stored value of 0 or less means the file was never
        // read and gives null.
        val lastRead = lastReadDate ?: if (storedMs > 0) Date(storedMs) else null
        // Size is in megabytes, e.g. 2,097,152 bytes gives 2.0.
        return ChmFile(
            // Stable id derived from the file's absolute path
            id = UUID.nameUUIDFromBytes(file.absolutePath.toByteArray()).toString(),
            name = name,
            filePath = file.absolutePath,
            size = file.length().toDouble() / 1024.0 / 1024.0,
            lastRead = lastRead,
            isFavorite = AppPreferences.isFavorite(name),
        )
    }

    fun copySampleFileIfNeeded() {
        val target = File(getDocumentsDirectory(), SAMPLE_FILE_NAME)
        if (target.exists()) return
        // Any exception from opening the asset or copying it is swallowed.
        runCatching {
            appContext.assets.open(SAMPLE_FILE_NAME).use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
        }
    }

    fun importFile(uri: Uri): Result<ChmFile> {
        val resolver: ContentResolver = appContext.contentResolver
        // The provider's display name is tried first, then the Uri's last segment; if both are
        // null the import fails.
        val displayName = resolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Keep only the last path segment so the name cannot escape the documents directory
            if (cursor.moveToFirst() && index >= 0) cursor.getString(index)?.substringAfterLast('/') else null
        } ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: return Result.failure(IllegalArgumentException("无法读取所选文件"))

        // "Guide.CHM" gives "chm", while a name without a dot gives "" and is rejected.
        val ext = displayName.substringAfterLast('.', "").lowercase()
        if (ext !in DocumentFileType.supportedExtensions) {
            return Result.failure(IllegalArgumentException("不支持的文件类型"))
        }
        val destination = File(getDocumentsDirectory(), displayName)
        // Existing files are never overwritten, so importing the same name twice fails.
        if (destination.exists()) return Result.failure(IllegalArgumentException("文件已存在"))
        val result = runCatching {
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destination).use { output -> input.copyTo(output) }
            } ?: throw IllegalStateException("无法读取所选文件")
            createChmFile(destination)
        }
        // Removes whatever was written if copying or building the ChmFile threw.
        if (result.isFailure) destination.delete()
        return result
    }

    fun deleteFile(fileName: String): Boolean {
        val file = File(getDocumentsDirectory(), fileName)
        // A file that is already gone counts as deleted, so its preferences are still cleared.
        val deleted = !file.exists() || file.delete()
        if (deleted) AppPreferences.clearFileData(fileName)
        return deleted
    }

    fun updateLastReadTime(fileName: String) =
        AppPreferences.setLastRead(fileName, System.currentTimeMillis())

    fun toggleFavorite(fileName: String, isFavorite: Boolean) =
        AppPreferences.setFavorite(fileName, isFavorite)

    fun cacheSizeMb(): Double = directorySize(appContext.cacheDir).toDouble() / 1024.0 / 1024.0

    fun clearCache() {
        // Deletes the contents of cacheDir but keeps the directory itself.
        appContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun directorySize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
