package com.zallalio.chmreader.viewmodel

/**
 * 删除账号页面 UI 状态数据类
 * 包含页面显示所需的所有状态信息
 */
data class DeleteAccountUiState(
  val verifyCode: String = "",
  val countdown: Int = 0,
  val isSendingCode: Boolean = false,
  val isDeleting: Boolean = false,
  val toastMessage: String? = null,
  val deleteSuccess: Boolean = false
)
