/*
 * Holds the app-wide dark-mode flag as a StateFlow that observers collect; it reads false until
 * init loads the stored preference, and setDarkMode changes it in memory.
 */
package com.zallalio.chmreader.viewmodel

import com.zallalio.chmreader.data.prefs.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 暗黑模式控制器
 * 管理应用的暗黑/亮色主题状态
 */
object DarkModeController {
  private val _isDarkMode = MutableStateFlow(false)
  val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

  /**
   * 初始化暗黑模式状态
   * 从持久化存储中读取用户的主题偏好
   */
  fun init() {
    // Overwrites any earlier setDarkMode value, so call this once at startup before any toggling.
    _isDarkMode.value = AppPreferences.getBoolean("isDarkModeEnabled")
  }

  /**
   * 设置暗黑模式状态
   * @param enabled true 启用暗黑模式，false 禁用暗黑模式
   */
  fun setDarkMode(enabled: Boolean) {
    _isDarkMode.value = enabled
  }
}
