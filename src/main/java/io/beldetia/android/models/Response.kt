/*
 * Result of a call: one success case carrying the payload and four failure cases, letting callers
 * branch with an exhaustive when.
 */
package io.beldetia.android.models

sealed class Response<out T> {
    data class Success<T>(val response: T) : Response<T>()
    data class NoConnectivityError<T>(val e: String) : Response<T>()
    data class Error<T>(val e: String) : Response<T>()
    /**
     * These two carry no data and are not data classes, so two instances compare equal only by
     * identity.
     */
    class TokenExpiredError<T> : Response<T>()
    class UnAuthorizedError<T> : Response<T>()
}
