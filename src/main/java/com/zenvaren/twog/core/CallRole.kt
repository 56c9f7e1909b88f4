package com.zenvaren.twog.core

/** Role of the local peer; orders the public keys passed to X25519 call key derivation. */
enum class CallRole {
    /**
     * Both peers pass the caller's public key first and the callee's second.
     */
    CALLER,
    CALLEE,
}
