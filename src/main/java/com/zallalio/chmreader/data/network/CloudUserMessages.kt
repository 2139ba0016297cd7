package com.zallalio.chmreader.data.network

/** Texts shown to the user after an account action: a fixed hint on success, the server's reason on error. */
object CloudUserMessages {

    /**
     * Actions with a fixed success text. Failures go through authErrorHint or
     * deleteAccountErrorHint instead.
     */
    enum class SuccessAction { SEND_CODE, REGISTER, LOGIN, RESET_PASSWORD, DELETE_ACCOUNT }

    enum class AuthAction { LOGIN, REGISTER, RESET_PASSWORD }

    fun successHint(action: SuccessAction): String = when (action) {
        SuccessAction.SEND_CODE -> "验证码已发送，请查收邮件"
        SuccessAction.REGISTER -> "注册成功"
        SuccessAction.LOGIN -> "登录成功"
        SuccessAction.RESET_PASSWORD -> "密码重置成功，请重新登录"
        SuccessAction.DELETE_ACCOUNT -> "账号已注销"
    }

    /** The server's message when it gave one, else the action's general failure text. */
    fun authErrorHint(action: AuthAction, message: String): String = message.ifBlank {
        // Reached only when the message is empty or only whitespace.
        when (action) {
            AuthAction.LOGIN -> "登录失败，请稍后重试"
            AuthAction.REGISTER -> "注册失败，请稍后重试"
            AuthAction.RESET_PASSWORD -> "密码重置失败，请稍后重试"
        }
    }

    /**
     * Whitespace-only server messages also fall back to the general text.
     */
    fun deleteAccountErrorHint(message: String): String = message.ifBlank { "注销失败，请稍后重试" }
}
