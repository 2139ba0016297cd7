package com.zallalio.chmreader.viewmodel

/**
 * 认证页签类型
 */
enum class AuthTab {
  /**
   * Default tab selected in AuthUiState when the page opens.
   */
  LOGIN,      // 登录
  REGISTER    // 注册
}
