package com.zenvaren.twog.core

/** Native-backed receiver for Desktop E1 envelopes. */
class DesktopE1Receiver(private val sharedSecret: String) {
    /**
     * An empty secret fails construction, before any native call.
     */
    init { require(sharedSecret.isNotEmpty()) }
    fun unwrap(wrapped: ByteArray): ByteArray = NativeCore.nativeDesktopE1Unwrap(sharedSecret, wrapped)
}
