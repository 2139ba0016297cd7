package com.zallalio.chmreader.data.network.api

/** 认证结果：token + 用户信息 */
data class AuthResult(val token: String, val userInfo: UserInfo?)
