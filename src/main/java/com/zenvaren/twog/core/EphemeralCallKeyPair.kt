/*
 * Generates a random X25519 private key, gets its public key from native code, and derives a
 * 32-byte call key from a peer's hex public key. The native derivation receives the two public
 * keys in caller-then-callee order, so both sides pass the same order whatever their role. Close
 * zeroes both key arrays, and after that the hex accessor and derivation throw.
 */
package com.zenvaren.twog.core

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot X25519 call key pair. Key material is zeroed on [close].
 */
class EphemeralCallKeyPair private constructor(
    private val privateKey: ByteArray,
    val publicKey: ByteArray,
) : AutoCloseable {
    /**
     * compareAndSet on this flag lets only the first close call zero the arrays.
     */
    private val closed = AtomicBoolean(false)
    val publicKeyHex: String
        get() {
            check(!closed.get()) { "Ephemeral call key is closed" }
            return publicKey.toHex()
        }

    fun deriveCallKey(peerPublicKeyHex: String, role: CallRole): ByteArray {
        check(!closed.get()) { "Ephemeral call key is closed" }
        val peerPublicKey = peerPublicKeyHex.hexTo32Bytes()
        try {
            // Example: a callee passes the peer's key as the caller key and its own key as the
            // callee key, which is the same order the caller uses.
            val callerPublicKey = if (role == CallRole.CALLER) publicKey else peerPublicKey
            val calleePublicKey = if (role == CallRole.CALLER) peerPublicKey else publicKey
            val output = NativeCore.nativeDeriveX25519CallKey(privateKey, peerPublicKey, callerPublicKey, calleePublicKey)
            require(output.size == KEY_BYTES) { "Native call key has invalid length" }
            return output
        } finally {
            // hexTo32Bytes returns a new array, so zeroing here clears only this temporary copy.
            peerPublicKey.fill(0)
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            privateKey.fill(0)
            publicKey.fill(0)
        }
    }

    companion object {
        private const val KEY_BYTES = 32

        fun generate(random: SecureRandom = SecureRandom()): EphemeralCallKeyPair {
            val privateKey = ByteArray(KEY_BYTES)
            random.nextBytes(privateKey)
            val publicKey = try {
                NativeCore.nativeX25519PublicKey(privateKey)
            } catch (e: Throwable) {
                privateKey.fill(0)
                throw e
            }
            if (publicKey.size != KEY_BYTES) {
                privateKey.fill(0)
                publicKey.fill(0)
                throw IllegalStateException("Native ephemeral X25519 public key is invalid")
            }
            return EphemeralCallKeyPair(privateKey, publicKey)
        }
    }
}
