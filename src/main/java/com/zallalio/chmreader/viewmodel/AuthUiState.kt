package com.zallalio.chmreader.viewmodel

/**
 * 认证页面 UI 状态数据类
 * 包含页面显示所需的所有状态信息
 */
data class AuthUiState(
  val pageMode: AuthPageMode = AuthPageMode.AUTH,
  val currentTab: AuthTab = AuthTab.LOGIN,
  val email: String = "",
  val password: String = "",
  val confirmPassword: String = "",
  val verifyCode: String = "",
  val resetPassword: String = "",
  val resetConfirmPassword: String = "",
  val resetVerifyCode: String = "",
  val agreed: Boolean = false,
  val countdown: Int = 0,
  val isSendingCode: Boolean = false,
  val isLoading: Boolean = false,
  val isResetLoading: Boolean = false,
  val toastMessage: String? = null,
  val authSuccess: Boolean = false
)
