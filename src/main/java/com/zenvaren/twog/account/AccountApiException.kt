/*
 * Carries a short error code plus a user message, which also becomes the exception message.
 */
package com.zenvaren.twog.account

class AccountApiException(
    val errorCode: String,
    val userMessage: String,
    cause: Throwable? = null,
) : Exception(userMessage, cause)
