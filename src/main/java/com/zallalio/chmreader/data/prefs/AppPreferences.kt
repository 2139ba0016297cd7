/*
 * Keeps one process-wide SharedPreferences file behind an object. init must run before any getter
 * or setter, or the private accessor throws. Typed get/put helpers save with apply. Per-file
 * favorite and last-read values live in the same file under keys built from the file name, which
 * is why clearFileData removes exactly those two keys.
 */
package com.zallalio.chmreader.data.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * 应用偏好设置统一管理：深色/屏幕常亮 开关、阅读字号、文档库排列/封面样式、
 * 导入/打开计数、隐私同意/示例书下架状态、单文档收藏 & 最后阅读等。
 *
 * - 全局偏好：[getBoolean]/[putBoolean]/[getInt]/[putInt]/[getString]/[putString]
 *   （使用前须先调用 [init]）；
 * - 单文档偏好：[isFavorite]/[setFavorite]/[getLastRead]/[setLastRead]。
 */
object AppPreferences {

    /** 全局偏好 SP 文件名（chm_reader_prefs） */
    private const val PREF_NAME = "chm_reader_prefs"

    /** 阅读器字号，默认 14。 */
    const val KEY_READER_FONT_SIZE = "readerFontSize"
    const val DEFAULT_READER_FONT_SIZE = 14

    // ── 常用 key ──
    const val KEY_DARK_MODE = "isDarkModeEnabled"
    const val KEY_SCREEN_ALWAYS_ON = "isScreenAlwaysOn"
    const val KEY_LIBRARY_LAYOUT = "documentLibraryLayout"
    const val KEY_COVER_STYLE = "documentCoverStyle"
    const val KEY_LAUNCH_COUNT = "appLaunchCount"
    const val KEY_IMPORT_COUNT = "importCount"
    const val KEY_PRIVACY_AGREED = "privacyPolicyAgreed"
    const val KEY_SAMPLE_HIDDEN = "sampleFileHidden"

    /**
     * Volatile so that the double-checked locking in init makes the instance visible to other
     * threads.
     */
    @Volatile private var prefs: SharedPreferences? = null

    /** 初始化全局 SharedPreferences，使用前须调用一次。 */
    fun init(context: Context) {
        // The outer check skips locking once the file is set. The inner check stops two racing
        // threads from both assigning it. Only the first context is used.
        if (prefs == null) {
            synchronized(this) {
                if (prefs == null) {
                    // Uses the application context so that an Activity passed in is not retained.
                    prefs = context.applicationContext
                        .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                }
            }
        }
    }

    /**
     * Every helper reads through this, so any call before init throws IllegalArgumentException.
     */
    private val p: SharedPreferences
        get() = requireNotNull(prefs) { "AppPreferences 未初始化" }

    // ── 全局偏好 ──

    fun getBoolean(key: String, default: Boolean = false): Boolean = p.getBoolean(key, default)

    /**
     * apply updates memory at once and writes to disk in the background, so a get right after sees
     * the new value.
     */
    fun putBoolean(key: String, value: Boolean) { p.edit().putBoolean(key, value).apply() }

    fun getInt(key: String, default: Int = 0): Int = p.getInt(key, default)

    fun putInt(key: String, value: Int) { p.edit().putInt(key, value).apply() }

    fun getString(key: String, default: String? = null): String? = p.getString(key, default)

    fun putString(key: String, value: String) { p.edit().putString(key, value).apply() }

    fun getLong(key: String, default: Long = 0L): Long = p.getLong(key, default)

    fun putLong(key: String, value: Long) { p.edit().putLong(key, value).apply() }

    fun remove(key: String) { p.edit().remove(key).apply() }

    // ── 单文档收藏 / 最后阅读 ──

    fun isFavorite(fileName: String): Boolean = getBoolean("favorite_$fileName", false)

    /**
     * For fileName "a.chm" the key is "favorite_a.chm".
     */
    fun setFavorite(fileName: String, favorite: Boolean) = putBoolean("favorite_$fileName", favorite)

    /**
     * 0 means no read time was recorded.
     */
    fun getLastRead(fileName: String): Long = getLong("lastRead_$fileName", 0L)

    fun setLastRead(fileName: String, timeMillis: Long) = putLong("lastRead_$fileName", timeMillis)

    /** 清理该文档的收藏与阅读记录。 */
    fun clearFileData(fileName: String) {
        // Each remove is a separate edit and apply.
        remove("favorite_$fileName")
        remove("lastRead_$fileName")
    }
}
