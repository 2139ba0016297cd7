package com.zallalio.chmreader.viewmodel

/**
 * 认证页面模式
 * AUTH - 登录/注册
 * RESET - 重置密码
 */
enum class AuthPageMode {
  /**
   * Default mode in AuthUiState, covering both login and registration.
   */
  AUTH,
  RESET
}
