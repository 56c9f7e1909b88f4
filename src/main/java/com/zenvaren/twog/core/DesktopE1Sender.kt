package com.zenvaren.twog.core

import java.security.SecureRandom

/** Wraps payloads into Desktop E1 envelopes using a per-session id and an increasing counter. */
class DesktopE1Sender(
    private val sharedSecret: String,
    private val sessionId: ByteArray = ByteArray(8).also(SecureRandom()::nextBytes),
) {
    init {
        require(sharedSecret.isNotEmpty())
        require(sessionId.size == 8)
    }
    /**
     * Starts at zero per instance; a fresh random session id keeps session and counter pairs
     * distinct.
     */
    private var counter = 0L

    @Synchronized fun wrap(plaintext: ByteArray): ByteArray =
        check(counter >= 0) { "Desktop E1 counter exhausted" }.let {
            NativeCore.nativeDesktopE1Wrap(sharedSecret, sessionId.copyOf(), counter++, plaintext)
        }
}
