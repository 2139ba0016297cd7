/*
 * Wraps account actions (email codes, registration, login, password reset, account deletion) as
 * calls to the "/user-center" endpoint through CloudApiClient, each told apart by an "action"
 * field. On success, an empty server message is replaced by a fixed fallback text, while Error and
 * Failure results pass through unchanged. Register and login go through toAuthResult, which saves
 * the token to TokenStore. Reset and deletion clear stored token data on success, and the deletion
 * calls are sent with requireAuth = true.
 */
package com.zallalio.chmreader.data.network.api

import com.zallalio.chmreader.data.network.CloudApiClient
import com.zallalio.chmreader.data.network.CloudResult
import com.zallalio.chmreader.data.network.TokenStore
import org.json.JSONObject

object UserApi {

    /**
     * The message text becomes the result data, falling back to a fixed string when empty, while
     * the raw message is kept as the result message; the email is trimmed, scene is sent as given.
     */
    suspend fun sendEmailCode(email: String, scene: String): CloudResult<String> =
        when (val response = CloudApiClient.call(
            "/user-center",
            mapOf("action" to "sendEmailCode", "email" to email.trim(), "scene" to scene)
        )) {
            is CloudResult.Success -> CloudResult.Success(
                response.message.ifEmpty { "验证码已发送" },
                response.message
            )
            is CloudResult.Error -> response
            is CloudResult.Failure -> response
        }

    /**
     * Only the email is trimmed; password and code are sent as typed, and the untrimmed email is
     * handed to toAuthResult for use as a fallback.
     */
    suspend fun register(
        email: String,
        password: String,
        verifyCode: String,
        clientVersion: String
    ): CloudResult<AuthResult> = toAuthResult(
        CloudApiClient.call(
            "/user-center",
            mapOf(
                "action" to "register",
                "email" to email.trim(),
                "password" to password,
                "verifyCode" to verifyCode,
                "clientVersion" to clientVersion
            )
        ),
        email = email
    )

    suspend fun login(email: String, password: String): CloudResult<AuthResult> = toAuthResult(
        CloudApiClient.call(
            "/user-center",
            mapOf("action" to "login", "email" to email.trim(), "password" to password)
        ),
        email = email
    )

    suspend fun resetPassword(
        email: String,
        newPassword: String,
        verifyCode: String
    ): CloudResult<String> = when (val response = CloudApiClient.call(
        "/user-center",
        mapOf(
            "action" to "resetPassword",
            "email" to email.trim(),
            "password" to newPassword,
            "verifyCode" to verifyCode
        )
    )) {
        is CloudResult.Success -> {
            // Runs only after the server confirms the reset, before the success result is built.
            TokenStore.clearIfEmailMatches(email)
            CloudResult.Success(response.message.ifEmpty { "密码重置成功" }, response.message)
        }
        is CloudResult.Error -> response
        is CloudResult.Failure -> response
    }

    /**
     * No email argument is sent, so the account is identified only by the authenticated request.
     */
    suspend fun sendDeleteAccountEmailCode(): CloudResult<String> =
        when (val response = CloudApiClient.call(
            "/user-center",
            mapOf("action" to "sendEmailCode", "scene" to "deleteAccount"),
            requireAuth = true
        )) {
            is CloudResult.Success -> CloudResult.Success(
                response.message.ifEmpty { "验证码已发送" },
                response.message
            )
            is CloudResult.Error -> response
            is CloudResult.Failure -> response
        }

    suspend fun deleteAccount(verifyCode: String): CloudResult<String> =
        when (val response = CloudApiClient.call(
            "/user-center",
            mapOf("action" to "deleteAccount", "verifyCode" to verifyCode),
            requireAuth = true
        )) {
            is CloudResult.Success -> {
                // Stored login is cleared only on success; an Error or Failure leaves it in place.
                TokenStore.clear()
                CloudResult.Success(response.message.ifEmpty { "账号已注销" }, response.message)
            }
            is CloudResult.Error -> response
            is CloudResult.Failure -> response
        }

    /**
     * Purely local: no server call is made.
     */
    fun logout() = TokenStore.clear()

    /** Stores the returned token and user info; a success without a token becomes an error. */
    private fun toAuthResult(
        response: CloudResult<JSONObject>,
        email: String
    ): CloudResult<AuthResult> = when (response) {
        is CloudResult.Success -> {
            // optString returns an empty string for a missing key, so absent and empty tokens both
            // yield the -1 error.
            val token = response.data.optString("token")
            if (token.isEmpty()) {
                CloudResult.Error(-1, "登录态获取失败")
            } else {
                val userInfoJson = response.data.optJSONObject("userInfo")
                val userInfo = userInfoJson?.let { UserInfo(it) }
                TokenStore.save(token, userInfo?.email ?: email.trim(), userInfoJson)
                CloudResult.Success(
                    AuthResult(token, userInfo),
                    response.message.ifEmpty { "ok" }
                )
            }
        }
        is CloudResult.Error -> response
        is CloudResult.Failure -> response
    }
}
