/*
 * Signals any rejected debug media key, field or datagram, optionally keeping the underlying
 * cause.
 */
package com.zenvaren.twog.network

internal class DebugLoopbackProtocolException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
