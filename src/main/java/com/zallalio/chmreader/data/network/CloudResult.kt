package com.zallalio.chmreader.data.network

/**
 * Result of a cloud call: Success carries the reply's data and message, Error the server's code and
 * message, Failure a request that got no usable reply. Error and Failure fit any CloudResult<T>.
 */
sealed class CloudResult<out T> {
    data class Success<T>(val data: T, val message: String = "") : CloudResult<T>()
    data class Error(val code: Int, val message: String) : CloudResult<Nothing>()
    /**
     * A single object with no details, so test it with == or is.
     */
    object Failure : CloudResult<Nothing>()
}
