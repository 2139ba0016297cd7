package com.zallalio.chmreader.data.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts an action to the cloud backend as JSON and reads its reply {"code", "message", "data"}:
 * code 0 is a Success, any other code an Error; no reply or an unreadable one is a Failure.
 */
object CloudApiClient {

    /** The backend's address: the system property chmreader.cloud.url, else this machine. */
    @Volatile
    var baseUrl: String = System.getProperty("chmreader.cloud.url") ?: "http://127.0.0.1:8787"

    /**
     * Each wait is capped separately, once for connecting and once for each read.
     */
    private const val TIMEOUT_MS = 15_000

    suspend fun call(
        path: String,
        params: Map<String, String>,
        requireAuth: Boolean = false
    ): CloudResult<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Without a stored token the request goes out with no Authorization header, so the
                // server answers as it would to an anonymous caller.
                if (requireAuth) TokenStore.token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                connection.outputStream.use { it.write(JSONObject(params).toString().toByteArray(Charsets.UTF_8)) }
                // From status 400 up, the JSON comes on errorStream. Reading inputStream there
                // throws, which would turn a server Error into a Failure.
                val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
                // A null error stream means there is no body, so the result is Failure. A body
                // that isn't JSON throws JSONException and is also a Failure.
                val body = JSONObject(stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return@withContext CloudResult.Failure)
                // A reply without a code counts as -1, so it becomes an Error.
                val code = body.optInt("code", -1)
                val message = body.optString("message")
                // A success without data gets an empty object, so callers never see null.
                if (code == 0) CloudResult.Success(body.optJSONObject("data") ?: JSONObject(), message)
                else CloudResult.Error(code, message)
            } finally {
                // Runs on every path, including the early return for a missing body.
                connection.disconnect()
            }
        } catch (e: IOException) {
            CloudResult.Failure
        } catch (e: JSONException) {
            CloudResult.Failure
        }
    }
}
