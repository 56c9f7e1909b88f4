/*
 * Carries a media run's stop or failure message, optionally wrapping its cause.
 */
package com.zenvaren.twog.network

class DebugNetworkLoopbackException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
