package com.zenvaren.twog.network

/** A relay registration that failed; the message is shown to the user. */
class RelayRegistrationException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
